/*
 * Part of the stand-in for the app's real server, which is not part of this project (see StubServer):
 * the data and the API methods that answer the app's requests.
 */
package stubs.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The stub server's data, loaded from data.json and changed in memory, and the API methods on it. */
final class Store {

    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final int PAGE_SIZE = 10;
    private static final int DETAIL_COMMENTS = 3;
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    static final class Category {
        int cid;
        String categoryName, categoryImage, categoryImageThumb, startColor, endColor;
    }

    static final class Language {
        int languageId;
        String languageName;
    }

    static final class User {
        int userId;
        String name, email, password, userImage, userCode, verification;
        boolean blocked;
        List<Integer> favourites = new ArrayList<>();
        List<Integer> following = new ArrayList<>();
    }

    static final class Status {
        int id, catId, langId, userId, totalLikes, totalViewer, totalDownload;
        String statusType, statusLayout, statusTitle, thumbnailB, thumbnailS, videoUrl, quoteBg, quoteFont;
        String externalLink;
        boolean reviewed, slider;
        List<Integer> likedBy = new ArrayList<>();
    }

    static final class Comment {
        int commentId, userId, postId;
        String statusType, commentText, commentDate;
    }

    private List<Category> categories;
    private List<Language> languages;
    private List<User> users;
    private Map<String, String> ads;
    private String watermarkImage, watermarkOnOff;
    private List<Status> statuses;
    private List<Comment> comments;
    private final List<JsonObject> contactMessages = new ArrayList<>();
    private final List<JsonObject> verificationRequests = new ArrayList<>();

    static Store load() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("data.json")) {
            if (in == null) {
                throw new IOException("data.json not found on the classpath");
            }
            Store store = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Store.class);
            store.statuses.sort(Comparator.comparingInt((Status s) -> s.id).reversed());
            return store;
        }
    }

    /** Answers one decoded request; mediaBase is the "http://host:port/media/" the client used. */
    synchronized JsonObject call(JsonObject request, String mediaBase) {
        return new Call(request, mediaBase).answer();
    }

    static JsonObject error(String code, String message) {
        return obj("status", code, "message", message);
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.addProperty((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        }
        return o;
    }

    private static JsonObject data(JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    private static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return HexFormat.of().formatHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private User user(int id) {
        return users.stream().filter(u -> u.userId == id).findFirst().orElse(null);
    }

    private Status status(int id) {
        return statuses.stream().filter(s -> s.id == id).findFirst().orElse(null);
    }

    private String categoryName(int cid) {
        return categories.stream().filter(c -> c.cid == cid).map(c -> c.categoryName).findFirst().orElse("");
    }

    private Stream<Comment> commentsOf(int postId) {
        return comments.stream().filter(c -> c.postId == postId)
                .sorted(Comparator.comparingInt((Comment c) -> c.commentId).reversed());
    }

    /** One request: its fields, the media base URL, and the methods of the API. */
    private final class Call {
        private final JsonObject req;
        private final String mediaBase;

        Call(JsonObject req, String mediaBase) {
            this.req = req;
            this.mediaBase = mediaBase;
        }

        JsonObject answer() {
            if (!md5(SIGN_KEY + str("salt")).equals(str("sign").toLowerCase())) {
                return error("-1", "Invalid sign");
            }
            String uid = str("user_id");
            if (!uid.isEmpty() && !uid.equals("0")) {
                User u = user(num("user_id", -1));
                if (u == null) {
                    return error("-2", "This account no longer exists");
                }
                if (u.blocked) {
                    return error("-2", "Your account has been blocked");
                }
            }
            String method = str("method_name");
            return switch (method) {
                case "cat_list", "home_cat_list" -> data(GSON.toJsonTree(categories.stream().map(this::category)
                        .collect(Collectors.toList())));
                case "language_list" -> data(GSON.toJsonTree(languages.stream()
                        .map(l -> obj("language_id", l.languageId, "language_name", l.languageName))
                        .collect(Collectors.toList())));
                case "home" -> home();
                case "landscape_status" -> data(rows(page(listed(true)
                        .filter(s -> s.statusLayout.equals("Landscape")))));
                case "portrait_status" -> data(rows(page(listed(true).filter(s -> s.statusLayout.equals("Portrait")))));
                case "status_by_cat_id" -> data(rows(page(listed(true).filter(s -> s.catId == num("cat_id", -1)))));
                case "search_status" -> data(rows(page(listed(true).filter(s -> s.statusTitle.toLowerCase()
                        .contains(str("search_text").trim().toLowerCase())))));
                case "related_status" -> relatedStatus();
                case "get_favourite_status" -> favouriteStatus();
                case "user_status_list" -> userStatusList();
                case "single_status" -> singleStatus();
                case "get_all_comment" -> data(GSON.toJsonTree(commentsOf(num("post_id", -1)).map(this::comment)
                        .collect(Collectors.toList())));
                case "user_login" -> login();
                case "contact_us" -> contactUs();
                case "single_status_view_count", "single_status_download", "user_status_like", "favourite_post",
                        "add_status_comment", "delete_comment" -> statusAction(method);
                case "user_follow", "user_profile", "profile_status", "user_verification_request",
                        "delete_account" -> userAction(method);
                default -> error("-1", "Unknown method: " + method);
            };
        }

        private String str(String key) {
            JsonElement e = req.get(key);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }

        private int num(String key, int fallback) {
            try {
                return (int) Double.parseDouble(str(key).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        private String media(String name) {
            return name == null || name.isEmpty() ? "" : mediaBase + name;
        }

        /** Statuses newest first, filtered by lang_ids and filter_value (when sent); reviewed ones only if asked. */
        private Stream<Status> listed(boolean reviewedOnly) {
            Set<String> langs = Stream.of(str("lang_ids").split(",")).map(String::trim)
                    .filter(s -> !s.isEmpty()).collect(Collectors.toSet());
            String layout = str("filter_value").trim();
            return statuses.stream()
                    .filter(s -> s.reviewed || !reviewedOnly)
                    .filter(s -> langs.isEmpty() || langs.contains(String.valueOf(s.langId)))
                    .filter(s -> layout.isEmpty() || layout.equalsIgnoreCase(s.statusLayout));
        }

        private Stream<Status> page(Stream<Status> rows) {
            int page = Math.max(1, num("page", 1));
            return rows.skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE);
        }

        private JsonArray rows(Stream<Status> rows) {
            JsonArray out = new JsonArray();
            rows.forEach(s -> out.add(row(s)));
            return out;
        }

        private JsonObject row(Status s) {
            int viewer = num("user_id", 0);
            User me = user(viewer);
            return obj("id", s.id, "status_type", s.statusType, "status_title", s.statusTitle,
                    "status_layout", s.statusLayout, "status_thumbnail_b", media(s.thumbnailB),
                    "status_thumbnail_s", media(s.thumbnailS), "total_likes", s.totalLikes,
                    "total_viewer", s.totalViewer, "category_name", categoryName(s.catId),
                    "already_like", s.likedBy.contains(viewer), "quote_bg", s.quoteBg, "quote_font", s.quoteFont,
                    "is_favourite", me != null && me.favourites.contains(s.id));
        }

        private JsonObject category(Category c) {
            return obj("cid", c.cid, "category_name", c.categoryName, "category_image", media(c.categoryImage),
                    "category_image_thumb", media(c.categoryImageThumb), "start_color", c.startColor,
                    "end_color", c.endColor);
        }

        private JsonObject comment(Comment c) {
            User u = user(c.userId);
            return obj("comment_id", c.commentId, "user_id", c.userId, "user_name", u == null ? "" : u.name,
                    "user_image", u == null ? "" : media(u.userImage), "post_id", c.postId,
                    "status_type", c.statusType, "comment_text", c.commentText, "comment_date", c.commentDate);
        }

        private JsonObject home() {
            JsonArray slider = new JsonArray();
            listed(true).filter(s -> s.slider).forEach(s -> {
                JsonObject r = row(s);
                r.addProperty("external_link", s.externalLink);
                slider.add(r);
            });
            JsonObject home = new JsonObject();
            home.add("slider_status", slider);
            home.add("portrait_status", rows(listed(true)
                    .filter(s -> s.statusLayout.equals("Portrait")).limit(PAGE_SIZE)));
            return data(home);
        }

        private JsonObject relatedStatus() {
            int postId = num("post_id", -1);
            Status post = status(postId);
            int catId = num("cat_id", post == null ? -1 : post.catId);
            return data(rows(page(listed(true).filter(s -> s.catId == catId && s.id != postId))));
        }

        private JsonObject favouriteStatus() {
            User me = user(num("user_id", 0));
            List<Integer> favourites = me == null ? List.of() : me.favourites;
            return data(rows(page(listed(true).filter(s -> favourites.contains(s.id)))));
        }

        private JsonObject userStatusList() {
            int owner = num("user_id", 0);
            JsonArray out = new JsonArray();
            page(listed(!str("login_user").equals("true")).filter(s -> s.userId == owner)).forEach(s -> {
                JsonObject r = row(s);
                r.addProperty("is_reviewed", String.valueOf(s.reviewed));
                out.add(r);
            });
            return data(out);
        }

        private JsonObject singleStatus() {
            Status s = status(num("status_id", -1));
            if (s == null) {
                return data(obj("success", "0", "msg", "This status does not exist"));
            }
            User owner = user(s.userId);
            User me = user(num("user_id", 0));
            JsonObject d = obj("success", "1", "id", s.id, "status_type", s.statusType,
                    "status_layout", s.statusLayout, "category_name", categoryName(s.catId), "cat_id", s.catId,
                    "status_title", s.statusTitle, "video_url", media(s.videoUrl),
                    "status_thumbnail_b", media(s.thumbnailB), "status_thumbnail_s", media(s.thumbnailS),
                    "quote_bg", s.quoteBg, "quote_font", s.quoteFont, "total_likes", s.totalLikes,
                    "total_download", s.totalDownload, "total_viewer", s.totalViewer,
                    "already_like", me != null && s.likedBy.contains(me.userId), "user_id", s.userId,
                    "user_name", owner == null ? "" : owner.name,
                    "user_image", owner == null ? "" : media(owner.userImage),
                    "already_follow", me != null && me.following.contains(s.userId),
                    "is_verified", owner != null && "1".equals(owner.verification),
                    "total_comment", commentsOf(s.id).count(), "watermark_image", media(watermarkImage), "watermark_on_off", watermarkOnOff,
                    "is_favourite", me != null && me.favourites.contains(s.id));
            ads.forEach(d::addProperty);
            d.add("related", rows(listed(true).filter(r -> r.catId == s.catId && r.id != s.id).limit(PAGE_SIZE)));
            d.add("user_comments", GSON.toJsonTree(commentsOf(s.id).limit(DETAIL_COMMENTS).map(this::comment)
                    .collect(Collectors.toList())));
            return data(d);
        }

        /** The methods on one status; add_status_comment answers at the top level, the others under data. */
        private JsonObject statusAction(String method) {
            boolean topLevel = method.equals("add_status_comment");
            Status s = status(num("post_id", -1));
            User me = user(num("user_id", 0));
            if (s == null) {
                return wrap(topLevel, obj("success", "0", "msg", "This status does not exist"));
            }
            if (me == null && !method.startsWith("single_status")) {
                return wrap(topLevel, obj("success", "0", "msg", "Please log in first"));
            }
            switch (method) {
                case "single_status_view_count":
                    s.totalViewer++;
                    return data(obj("success", "1", "msg", "View counted"));
                case "single_status_download":
                    s.totalDownload++;
                    return data(obj("success", "1", "msg", "Download counted", "total_download", s.totalDownload));
                case "user_status_like": {
                    boolean liked = !s.likedBy.remove(Integer.valueOf(me.userId));
                    if (liked) {
                        s.likedBy.add(me.userId);
                    }
                    s.totalLikes += liked ? 1 : -1;
                    return data(obj("success", "1", "msg", liked ? "Liked" : "Like removed",
                            "activity_status", liked ? "1" : "0", "total_likes", s.totalLikes));
                }
                case "favourite_post": {
                    boolean added = !me.favourites.remove(Integer.valueOf(s.id));
                    if (added) {
                        me.favourites.add(s.id);
                    }
                    return data(obj("success", "1", "msg", added ? "Added to favourites" : "Removed from favourites",
                            "is_favourite", added));
                }
                case "add_status_comment": {
                    String text = str("comment_text").trim();
                    if (text.isEmpty()) {
                        return obj("success", "0", "msg", "Please write a comment");
                    }
                    Comment c = new Comment();
                    c.commentId = comments.stream().mapToInt(x -> x.commentId).max().orElse(0) + 1;
                    c.userId = me.userId;
                    c.postId = s.id;
                    c.statusType = s.statusType;
                    c.commentText = text;
                    c.commentDate = LocalDate.now().toString();
                    comments.add(c);
                    JsonObject answer = obj("success", "1", "msg", "Comment added",
                            "total_comment", commentsOf(s.id).count());
                    comment(c).entrySet().forEach(e -> answer.add(e.getKey(), e.getValue()));
                    return answer;
                }
                default: {
                    int commentId = num("comment_id", -1);
                    Comment c = comments.stream().filter(x -> x.commentId == commentId).findFirst().orElse(null);
                    if (c == null || c.userId != me.userId) {
                        return data(obj("success", "0", "msg", "You can only delete your own comments"));
                    }
                    comments.remove(c);
                    return data(obj("success", "1", "msg", "Comment deleted",
                            "total_comment", commentsOf(c.postId).count()));
                }
            }
        }

        private JsonObject wrap(boolean topLevel, JsonObject answer) {
            return topLevel ? answer : data(answer);
        }

        /** The methods on the account named by user_id. */
        private JsonObject userAction(String method) {
            User u = user(num("user_id", 0));
            if (u == null) {
                return data(obj("success", "0", "msg", "Please log in first"));
            }
            switch (method) {
                case "user_follow": {
                    int followerId = num("follower_id", 0);
                    User follower = user(followerId);
                    if (followerId > 0 && (follower == null || follower.blocked)) {
                        return error("-2", "This account is blocked or no longer exists");
                    }
                    if (follower == null) {
                        return data(obj("success", "0", "msg", "Please log in first"));
                    }
                    if (follower == u) {
                        return data(obj("success", "0", "msg", "You cannot follow yourself"));
                    }
                    boolean now = !follower.following.remove(Integer.valueOf(u.userId));
                    if (now) {
                        follower.following.add(u.userId);
                    }
                    return data(obj("success", "1", "msg", now ? "Following" : "Unfollowed",
                            "activity_status", now ? "1" : "0"));
                }
                case "user_profile":
                    return data(obj("success", "1", "user_code", u.userCode, "name", u.name, "email", u.email,
                            "user_image", media(u.userImage)));
                case "profile_status":
                    return data(obj("success", "1", "status", u.verification,
                            "message", verificationText(u.verification), "name", u.name));
                case "user_verification_request":
                    u.verification = "0";
                    verificationRequests.add(obj("user_id", u.userId, "full_name", str("full_name"),
                            "message", str("message")));
                    return data(obj("success", "1", "msg", "Your verification request has been sent"));
                default:
                    users.remove(u);
                    statuses.removeIf(s -> s.userId == u.userId);
                    comments.removeIf(c -> c.userId == u.userId || status(c.postId) == null);
                    return data(obj("success", "1", "msg", "Your account has been deleted"));
            }
        }

        private String verificationText(String status) {
            return switch (status) {
                case "0" -> "Your verification request is pending";
                case "1" -> "Your profile is verified";
                case "2" -> "Your verification request was refused";
                default -> "You have not asked for verification yet";
            };
        }

        private JsonObject login() {
            String email = str("email").trim();
            User u = users.stream().filter(x -> x.email.equalsIgnoreCase(email)
                    && x.password.equals(str("password"))).findFirst().orElse(null);
            if (u == null) {
                return data(obj("success", "0", "msg", "Email or password is wrong"));
            }
            if (u.blocked) {
                return data(obj("success", "0", "msg", "This account is blocked"));
            }
            return data(obj("success", "1", "msg", "Login successful", "user_id", u.userId, "name", u.name,
                    "email", u.email, "user_image", media(u.userImage)));
        }

        private JsonObject contactUs() {
            JsonObject message = new JsonObject();
            for (String key : new String[] {"name", "email", "subject", "message"}) {
                if (str(key).trim().isEmpty()) {
                    return data(obj("success", "0", "msg", "Please fill in all the fields"));
                }
                message.addProperty(key, str(key));
            }
            contactMessages.add(message);
            return data(obj("success", "1", "msg", "Thank you, your message has been sent"));
        }
    }
}
