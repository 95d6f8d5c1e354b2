/*
 * Builds one shared RestAdapter on first use and hands out Retrofit service proxies created from
 * it. Every request passes through an interceptor that adds the X-SESSION header from MainApp at
 * send time, so a login or logout takes effect without rebuilding the adapter.
 */
package com.garsatix.kutou.android.network;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.common.Config;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.JacksonConverter;

public class RestAdapterFactory {

    /**
     * Created lazily in get() and never replaced; the synchronized get() guards the first build.
     */
    private static RestAdapter restAdapter;

    private static synchronized RestAdapter get() {
        if (restAdapter == null) {
            // Unknown JSON keys are ignored here for every type, including types without
            // @JsonIgnoreProperties.
            ObjectMapper mapper = new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Config.API_URL)
                    .setConverter(new JacksonConverter(mapper))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            // When there is no MainApp instance or no session, the request goes
                            // out without the header.
                            String session = MainApp.getInstance() == null ? null : MainApp.getInstance().getSession();
                            if (session != null) {
                                request.addHeader("X-SESSION", session);
                            }
                        }
                    })
                    .build();
        }
        return restAdapter;
    }

    /**
     * Each getter creates a new proxy from the shared adapter, so nothing is cached per service.
     */
    public static UserService getUserService() {
        return get().create(UserService.class);
    }

    public static VoteService getVoteService() {
        return get().create(VoteService.class);
    }

    public static CommentService getCommentService() {
        return get().create(CommentService.class);
    }

    public static MessageService getMessageService() {
        return get().create(MessageService.class);
    }

    public static SpecialService getSpecialService() {
        return get().create(SpecialService.class);
    }

    public static CateService getCateService() {
        return get().create(CateService.class);
    }

    public static QueryImageService getQueryImageService() {
        return get().create(QueryImageService.class);
    }
}
