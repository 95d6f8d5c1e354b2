package com.garsatix.kutou.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.widget.GestureImageView;
import com.garsatix.kutou.android.widget.RoundImageView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CreateVoteFragment_
    extends CreateVoteFragment
    implements HasViews, OnViewChangedListener
{


    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final IntentFilter intentFilter1_ = new IntentFilter();
    private final BroadcastReceiver onSelectedReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            android.os.Bundle extras_;
            if (intent.getExtras()!= null) {
                extras_ = intent.getExtras();
            } else {
                extras_ = new Bundle();
            }
            String name = extras_.getString("name");
            String id = extras_.getString("id");
            onSelected(name, id);
        }

    };
    private final IntentFilter intentFilter2_ = new IntentFilter();
    private final BroadcastReceiver onQueryResultReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            android.os.Bundle extras_;
            if (intent.getExtras()!= null) {
                extras_ = intent.getExtras();
            } else {
                extras_ = new Bundle();
            }
            String path = extras_.getString("path");
            onQueryResult(path);
        }

    };

    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        getActivity().registerReceiver(onSelectedReceiver_, intentFilter1_);
        getActivity().registerReceiver(onQueryResultReceiver_, intentFilter2_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public android.view.View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.create_vote, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        intentFilter1_.addAction("SelectSpecialEnd");
        intentFilter2_.addAction("QueryImageEnd");
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        add = ((android.widget.ImageView) hasViews.findViewById(R.id.add));
        select2 = ((android.widget.LinearLayout) hasViews.findViewById(R.id.select2));
        poll_right = ((android.widget.EditText) hasViews.findViewById(R.id.poll_right));
        img1 = ((GestureImageView) hasViews.findViewById(R.id.img1));
        close2 = ((android.widget.ImageView) hasViews.findViewById(R.id.close2));
        title = ((android.widget.EditText) hasViews.findViewById(R.id.title));
        camera1 = ((android.widget.ImageView) hasViews.findViewById(R.id.camera1));
        close = ((android.widget.ImageView) hasViews.findViewById(R.id.close));
        nickname = ((TextView) hasViews.findViewById(R.id.nickname));
        avatar = ((RoundImageView) hasViews.findViewById(R.id.avatar));
        adminLayout = ((android.widget.LinearLayout) hasViews.findViewById(R.id.adminLayout));
        camera2 = ((android.widget.ImageView) hasViews.findViewById(R.id.camera2));
        select1 = ((android.widget.LinearLayout) hasViews.findViewById(R.id.select1));
        create = ((android.widget.TextView) hasViews.findViewById(R.id.create));
        poll_left = ((android.widget.EditText) hasViews.findViewById(R.id.poll_left));
        image_lay = ((android.widget.FrameLayout) hasViews.findViewById(R.id.image_lay));
        album1 = ((android.widget.ImageView) hasViews.findViewById(R.id.album1));
        album = ((android.widget.ImageView) hasViews.findViewById(R.id.album));
        close1 = ((android.widget.ImageView) hasViews.findViewById(R.id.close1));
        select_lay = ((android.widget.LinearLayout) hasViews.findViewById(R.id.select_lay));
        camera = ((android.widget.ImageView) hasViews.findViewById(R.id.camera));
        album2 = ((android.widget.ImageView) hasViews.findViewById(R.id.album2));
        special = ((android.widget.TextView) hasViews.findViewById(R.id.special));
        img2 = ((GestureImageView) hasViews.findViewById(R.id.img2));
        {
            android.view.View view = hasViews.findViewById(R.id.ok);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(android.view.View view) {
                        ok();
                    }

                });
            }
        }
        if (album!= null) {
            album.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    album();
                }

            });
        }
        if (album2!= null) {
            album2.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    album2();
                }

            });
        }
        if (camera2!= null) {
            camera2.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    camera2();
                }

            });
        }
        if (close!= null) {
            close.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    close();
                }

            });
        }
        if (close2!= null) {
            close2.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    close2();
                }

            });
        }
        if (album1!= null) {
            album1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    album1();
                }

            });
        }
        if (add!= null) {
            add.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    add();
                }

            });
        }
        if (camera!= null) {
            camera.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    camera();
                }

            });
        }
        if (create!= null) {
            create.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    create();
                }

            });
        }
        if (close1!= null) {
            close1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    close1();
                }

            });
        }
        if (img2!= null) {
            img2.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    clickImg2();
                }

            });
        }
        if (select2!= null) {
            select2.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    clickImg2();
                }

            });
        }
        if (camera1!= null) {
            camera1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    camera1();
                }

            });
        }
        if (img1!= null) {
            img1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    clickImg1();
                }

            });
        }
        if (select1!= null) {
            select1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    clickImg1();
                }

            });
        }
        init();
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(onSelectedReceiver_);
        getActivity().unregisterReceiver(onQueryResultReceiver_);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case  9162 :
                onPickResult(resultCode, data);
                break;
            case  9163 :
                onTakePhotoResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void hideDialog() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                CreateVoteFragment_.super.hideDialog();
            }

        });
    }

    @Override
    public void showDialog() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                CreateVoteFragment_.super.showDialog();
            }

        });
    }

    @Override
    public void doUpload() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CreateVoteFragment_.super.doUpload();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void post(final Vote vote) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CreateVoteFragment_.super.post(vote);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, CreateVoteFragment>
    {


        @Override
        public CreateVoteFragment build() {
            CreateVoteFragment_ fragment_ = new CreateVoteFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
