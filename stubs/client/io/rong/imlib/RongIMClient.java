// Stand-in for the RongIM chat SDK client: a small working replacement. One in-memory store of
// messages and conversations, shared by every client in the process. Chat tokens have the form
// "rc:<userId>:<anything>" (as the backend stand-in issues them). Callbacks run on the caller's thread.
package io.rong.imlib;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class RongIMClient {

    // owner user id -> other party's id -> the owner's copies of their messages, oldest first
    private static final Map<String, Map<String, List<Message>>> store = new HashMap<>();
    private static final Map<String, Map<String, Integer>> unread = new HashMap<>();
    private static final List<RongIMClient> clients = new CopyOnWriteArrayList<>();
    private static final AtomicInteger ids = new AtomicInteger();

    private final String userId;
    private volatile boolean connected = true;
    private volatile OnReceiveMessageListener listener;

    private RongIMClient(String userId) {
        this.userId = userId;
    }

    /**
     * Empty body: the context, app key and icon are ignored, and connect works without this call,
     * unlike the real SDK, which must be initialised first.
     */
    public static void init(Context context, String appKey, int iconRes) {
    }

    public static void registerMessageType(Class<? extends MessageContent> type) throws AnnotationNotFoundException {
        // Only the annotation is checked and nothing is registered, so any content class travels
        // as is; the real SDK registers the type so it can encode and decode it.
        if (!type.isAnnotationPresent(MessageTag.class))
            throw new AnnotationNotFoundException(type.getName() + " has no @MessageTag");
    }

    /** Returns the connected client, or null (after onError) for a token not in the "rc:<userId>:..." form. */
    public static RongIMClient connect(String token, ConnectCallback callback) {
        String[] parts = token == null ? new String[0] : token.split(":", 3);
        if (parts.length < 3 || !parts[0].equals("rc") || parts[1].isEmpty()) {
            callback.onError(ConnectCallback.ErrorCode.TOKEN_INCORRECT);
            return null;
        }
        RongIMClient client = new RongIMClient(parts[1]);
        clients.add(client);
        callback.onSuccess(client.userId);
        return client;
    }

    /** Sends a message from any user id, e.g. system notifications from the backend stand-in; returns the sender's copy. */
    public static Message sendFrom(String senderId, String targetId, MessageContent content) {
        Message sent = newMessage(targetId, senderId, MessageDirection.SEND, content);
        Message received = newMessage(senderId, senderId, MessageDirection.RECEIVE, content);
        synchronized (store) {
            messages(senderId, targetId).add(sent);
            messages(targetId, senderId).add(received);
            Map<String, Integer> counts = unread.computeIfAbsent(targetId, k -> new HashMap<>());
            counts.merge(senderId, 1, Integer::sum);
        }
        for (RongIMClient client : clients) {
            OnReceiveMessageListener l = client.listener;
            if (client.userId.equals(targetId) && l != null)
                l.onReceived(received, 0);
        }
        return sent;
    }

    private static Message newMessage(String target, String sender, MessageDirection direction, MessageContent content) {
        Message m = new Message();
        m.setConversationType(ConversationType.PRIVATE);
        m.setTargetId(target);
        m.setSenderUserId(sender);
        m.setMessageDirection(direction);
        m.setSentStatus(SentStatus.SENT);
        m.setContent(content);
        return m;
    }

    private static List<Message> messages(String owner, String target) {
        return store.computeIfAbsent(owner, k -> new HashMap<>()).computeIfAbsent(target, k -> new ArrayList<>());
    }

    public void sendMessage(ConversationType type, String targetId, MessageContent content, SendMessageCallback callback) {
        if (!connected) {
            // kept in the sender's history as failed, so the conversation can show and resend it
            Message failed = newMessage(targetId, userId, MessageDirection.SEND, content);
            failed.setSentStatus(SentStatus.FAILED);
            synchronized (store) {
                messages(userId, targetId).add(failed);
            }
            callback.onError(failed.getMessageId(), SendMessageCallback.ErrorCode.NOT_CONNECTED);
            return;
        }
        callback.onSuccess(sendFrom(userId, targetId, content).getMessageId());
    }

    /** Newest first. */
    public List<Message> getLatestMessages(ConversationType type, String targetId, int count) {
        List<Message> result = new ArrayList<>();
        synchronized (store) {
            List<Message> all = messages(userId, targetId);
            for (int i = all.size() - 1; i >= 0 && result.size() < count; i--)
                result.add(all.get(i));
        }
        return result;
    }

    /** Newest first; a new modifiable list on each call. */
    public List<Conversation> getConversationList() {
        List<Conversation> result = new ArrayList<>();
        synchronized (store) {
            Map<String, List<Message>> mine = store.getOrDefault(userId, new HashMap<>());
            Map<String, Integer> counts = unread.getOrDefault(userId, new HashMap<>());
            for (Map.Entry<String, List<Message>> e : mine.entrySet()) {
                if (e.getValue().isEmpty())
                    continue;
                Message last = e.getValue().get(e.getValue().size() - 1);
                result.add(new Conversation(e.getKey(), last, counts.getOrDefault(e.getKey(), 0)));
            }
        }
        result.sort((a, b) -> Integer.compare(b.order, a.order));
        return result;
    }

    public void clearMessagesUnreadStatus(ConversationType type, String targetId) {
        synchronized (store) {
            Map<String, Integer> counts = unread.get(userId);
            if (counts != null)
                counts.remove(targetId);
        }
    }

    public void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        this.listener = listener;
    }

    public void disconnect(boolean receivePush) {
        // receivePush is ignored; the real SDK keeps delivering push notifications after
        // disconnect when it is true.
        connected = false;
        clients.remove(this);
    }

    public interface ConnectCallback {
        void onSuccess(String userId);

        void onError(ErrorCode errorCode);

        enum ErrorCode {TOKEN_INCORRECT}
    }

    public interface SendMessageCallback {
        void onSuccess(int messageId);

        void onError(int messageId, ErrorCode errorCode);

        void onProgress(int messageId, int percent);

        enum ErrorCode {
            NOT_CONNECTED("未连接聊天服务器");

            private final String message;

            ErrorCode(String message) {
                this.message = message;
            }

            public String getMessage() {
                return message;
            }
        }
    }

    public interface OnReceiveMessageListener {
        void onReceived(Message message, int left);
    }

    public enum ConversationType {PRIVATE}

    public enum MessageDirection {SEND, RECEIVE}

    public enum SentStatus {SENDING, SENT, FAILED}

    /** Base of message contents; subclasses carry @MessageTag. */
    public abstract static class MessageContent implements Serializable {
    }

    public static class Message {
        private int messageId = ids.incrementAndGet();
        private long receivedTime = System.currentTimeMillis();
        private ConversationType conversationType;
        private String targetId;
        private String senderUserId;
        private MessageDirection messageDirection;
        private SentStatus sentStatus;
        private MessageContent content;

        public int getMessageId() {
            return messageId;
        }

        public long getReceivedTime() {
            return receivedTime;
        }

        public void setConversationType(ConversationType conversationType) {
            this.conversationType = conversationType;
        }

        public void setTargetId(String targetId) {
            this.targetId = targetId;
        }

        public void setSenderUserId(String senderUserId) {
            this.senderUserId = senderUserId;
        }

        public MessageDirection getMessageDirection() {
            return messageDirection;
        }

        public void setMessageDirection(MessageDirection messageDirection) {
            this.messageDirection = messageDirection;
        }

        public SentStatus getSentStatus() {
            return sentStatus;
        }

        public void setSentStatus(SentStatus sentStatus) {
            this.sentStatus = sentStatus;
        }

        public MessageContent getContent() {
            return content;
        }

        public void setContent(MessageContent content) {
            this.content = content;
        }
    }

    public static class Conversation implements Serializable {
        private final String targetId;
        private final String senderUserId;
        private final MessageContent latestMessage;
        private final int unreadMessageCount;
        private final long receivedTime;
        private final int order;

        Conversation(String targetId, Message latest, int unreadMessageCount) {
            this.targetId = targetId;
            this.senderUserId = latest.senderUserId;
            this.latestMessage = latest.content;
            this.unreadMessageCount = unreadMessageCount;
            this.receivedTime = latest.receivedTime;
            this.order = latest.messageId;
        }

        public String getTargetId() {
            return targetId;
        }

        public String getSenderUserId() {
            return senderUserId;
        }

        public MessageContent getLatestMessage() {
            return latestMessage;
        }

        public int getUnreadMessageCount() {
            return unreadMessageCount;
        }

        public long getReceivedTime() {
            return receivedTime;
        }
    }

    public static class UserInfo {
        private final String userId;
        private final String name;
        private final String portraitUri;

        public UserInfo(String userId, String name, String portraitUri) {
            this.userId = userId;
            this.name = name;
            this.portraitUri = portraitUri;
        }
    }
}
