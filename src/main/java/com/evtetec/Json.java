package com.evtetec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

/**
 * JSON codec of the data classes, field names as the server writes them (camelCase constructor names; the
 * exceptions: ProductBundle/Product "description", RewardItemBundle "description").
 * Readers ({@code Json.book(o)}, {@code Json.user(o)}, ...) tolerate missing fields: "" for strings (never null),
 * 0/false otherwise. Writers are the overloads {@code Json.of(x)}. {@link #list} and {@link #array} map arrays,
 * {@link #obj} builds an object from key/value pairs (a null value is written as JSON null).
 */
final class Json {
    private Json() {
    }

    /**
     * Builds an object from alternating key/value arguments. Keys must be Strings, or the cast
     * throws ClassCastException. A JSONException from put is rethrown unchecked, so callers need
     * no try block.
     */
    static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            // A trailing key with no value is dropped. For example, five arguments write two pairs
            // and ignore the fifth.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                // A null value becomes JSONObject.NULL because put with a plain null removes the
                // key. This way the key stays present as JSON null.
                o.put((String) keyValues[i], keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
            }
        } catch (JSONException e) {
            // This is reached for values org.json refuses, such as a non-finite double.
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** The objects of an array (null array: empty list; non-object items are skipped). */
    static <T> ArrayList<T> list(JSONArray array, Function<JSONObject, T> reader) {
        ArrayList<T> list = new ArrayList<>();
        // A null array (a missing field read with optJSONArray) gives an empty list, never null.
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for non-object items, so those are skipped. List positions
            // therefore need not match array indexes.
            JSONObject o = array.optJSONObject(i);
            if (o != null) list.add(reader.apply(o));
        }
        return list;
    }

    static <T> JSONArray array(Collection<T> items, Function<T, JSONObject> writer) {
        JSONArray array = new JSONArray();
        // A null collection writes an empty array. Items keep the collection's iteration order.
        if (items != null) for (T item : items) array.put(writer.apply(item));
        return array;
    }

    static String str(JSONObject o, String key) {
        // isNull is true for both a missing key and JSON null, so both read as "". This holds
        // whatever optString would do with a JSON null.
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        // Each item goes through optString, so non-string items are stored as their text. Only a
        // null item, or a missing one, gives "".
        if (array != null) for (int i = 0; i < array.length(); i++) list.add(array.optString(i, ""));
        return list;
    }

    // ---- readers

    static Book book(JSONObject o) {
        // accessLevel is accepted either as the enum name or as a number matching its ordinal.
        // Reordering AccessLevel changes what numeric values mean.
        Object level = o.opt("accessLevel");
        // A missing or unmatched value leaves ALL.
        AccessLevel accessLevel = AccessLevel.ALL;
        for (AccessLevel l : AccessLevel.values()) {
            // A fractional number is truncated by intValue: 1.7 matches ordinal 1.
            if (l.name().equals(level) || (level instanceof Number && ((Number) level).intValue() == l.ordinal())) accessLevel = l;
        }
        // The arguments are positional and must follow the Book constructor's order. The sizes
        // pass 0 as the optDouble default, because its own default is NaN.
        return new Book(str(o, "id"), str(o, "localizationGroupId"), str(o, "isbn13"), str(o, "title"), str(o, "synopsis"),
                str(o, "expirationDate"), str(o, "releaseDate"), o.optBoolean("audioAvailable"), o.optInt("pageCount"),
                o.optInt("bookReaderPageCount"), str(o, "languageIso"), o.optBoolean("sampleAvailable"), o.optInt("samplePageCount"),
                str(o, "readingLevel"), o.optDouble("epubFileSize", 0), o.optDouble("epubSampleFileSize", 0), o.optInt("priceInCredits"),
                o.optInt("starsAwarded"), o.optBoolean("subscriberAvailable"), str(o, "franchiseId"), accessLevel,
                o.optBoolean("isHiddenContent"));
    }

    static BookFranchise franchise(JSONObject o) {
        return new BookFranchise(str(o, "id"), str(o, "propertyId"), str(o, "name"), str(o, "category"), str(o, "characters"), str(o, "tags"));
    }

    /** books: the carousel's books, resolved by the caller from "bookIds". */
    static BookCarousel carousel(JSONObject o, ArrayList<Book> books) {
        // "bookIds" is not read here. The writer stores only ids, so the caller resolves them into
        // books and passes them in.
        return new BookCarousel(str(o, "id"), str(o, "title"), o.optInt("bookCarouselTypeId"), str(o, "bookCarouselTypeName"),
                o.optBoolean("feature"), str(o, "parameter"), o.optBoolean("animated"), o.optInt("frameCount"), books);
    }

    static BookProfile bookProfile(JSONObject o) {
        return new BookProfile(str(o, "bookId"), str(o, "profileId"), str(o, "lastViewed"), str(o, "sortOrder"), o.optInt("progression"),
                o.optBoolean("completed"));
    }

    static User user(JSONObject o) {
        return new User(str(o, "userId"), str(o, "disneyId"), str(o, "guestId"), str(o, "firstName"), str(o, "lastName"),
                str(o, "detectedCountry"), str(o, "email"), str(o, "itemBundleId"), o.optInt("tokenSpent"), o.optLong("registrationDate"),
                o.optBoolean("isCodeRedeemed"), o.optBoolean("isWebsiteUser"), o.optBoolean("isNewUser"),
                strings(o.optJSONArray("redeemedProjects")), o.optBoolean("subscriber"), o.optBoolean("vip"), o.optBoolean("merged"),
                o.optBoolean("isIapmade"), o.optBoolean("isInactive"));
    }

    static UserProfile userProfile(JSONObject o) {
        return new UserProfile(str(o, "profileId"), str(o, "userId"), str(o, "avatarId"), str(o, "rankId"), str(o, "firstName"),
                o.optInt("gender"), str(o, "preferedLanguage"), o.optInt("onboardingStatus"), o.optInt("stars"), o.optInt("credits"),
                o.optBoolean("hoh"), str(o, "dob"));
    }

    static ProfileRank rank(JSONObject o) {
        return new ProfileRank(str(o, "id"), str(o, "name"), str(o, "rankDescription"), o.optInt("starRequired"));
    }

    static Avatar avatar(JSONObject o) {
        return new Avatar(str(o, "id"), str(o, "name"), str(o, "primaryColor"), str(o, "secondaryColor"), o.optBoolean("onboarding"));
    }

    static Banner banner(JSONObject o) {
        return new Banner(str(o, "id"), str(o, "name"), str(o, "bannerDescription"), str(o, "url"), str(o, "applicationElementName"),
                str(o, "applicationElementLocation"), str(o, "thumbnailUrl"), str(o, "subscriberLevelRequired"), str(o, "memberLevelRequired"));
    }

    static Product product(JSONObject o) {
        // The cast to byte keeps the low 8 bits, so values above 127 wrap. For example, 300
        // becomes 44.
        return new Product(str(o, "id"), (byte) o.optInt("productTypeId"), str(o, "name"), str(o, "description"),
                o.optBoolean("alreadyEntitled"), str(o, "bookId"), o.optInt("amount"));
    }

    static ProductBundle productBundle(JSONObject o) {
        // "products" holds nested product objects. A missing array gives an empty product list.
        return new ProductBundle(str(o, "id"), o.optInt("appleId"), str(o, "appleProductId"), o.optInt("googleId"),
                str(o, "googleProductId"), o.optInt("csgiId"), str(o, "name"), str(o, "description"), str(o, "callout"),
                str(o, "startDate"), str(o, "endDate"), o.optBoolean("displayByDefault"), o.optBoolean("alreadyEntitled"),
                o.optBoolean("alreadyBought"), o.optInt("displayOrder"), list(o.optJSONArray("products"), Json::product));
    }

    static PromoApp promoApp(JSONObject o) {
        return new PromoApp(str(o, "appId"), str(o, "appName"), str(o, "appDescription"), str(o, "url"));
    }

    static RewardItem rewardItem(JSONObject o) {
        return new RewardItem(str(o, "itemId"), o.optInt("itemTypeId"), str(o, "name"), str(o, "description"), str(o, "bookId"));
    }

    static RewardItemBundle rewardItemBundle(JSONObject o) {
        // The key is "description" here, not a class-prefixed name. It must match the writer of
        // RewardItemBundle.
        return new RewardItemBundle(str(o, "itemBundleId"), str(o, "name"), str(o, "description"),
                list(o.optJSONArray("items"), Json::rewardItem));
    }

    static AchievementStep achievementStep(JSONObject o) {
        return new AchievementStep(str(o, "achievementStepId"), str(o, "statisticVariableName"), str(o, "name"),
                str(o, "achievementStepDescription"), o.optInt("goal"), o.optInt("currentGoalValue"), o.optBoolean("completed"),
                str(o, "completionDate"));
    }

    static Achievement achievement(JSONObject o) {
        return new Achievement(str(o, "achievementId"), str(o, "name"), str(o, "achievementDescription"), o.optBoolean("completed"),
                str(o, "completionDate"), o.optBoolean("seen"), list(o.optJSONArray("userProfileAchievementSteps"), Json::achievementStep));
    }

    static Statistic statistic(JSONObject o) {
        return new Statistic(str(o, "profileId"), o.optInt("nbrBookRead"), o.optInt("nbrDayBookRead"), o.optInt("nbrPageTurned"));
    }

    static LocalizationLocale locale(JSONObject o) {
        return new LocalizationLocale(str(o, "id"), str(o, "code"), str(o, "name"), o.optLong("lastModified"));
    }

    static LocalizationResource resource(JSONObject o) {
        return new LocalizationResource(str(o, "resourceId"), str(o, "resourceName"), str(o, "localizedText"), o.optInt("fontSize"));
    }

    static VersionInfo versionInfo(JSONObject o) {
        return new VersionInfo(o.optInt("versionStatus"), str(o, "backendUrl"), str(o, "webviewUrl"));
    }

    static ReceiptValidation receiptValidation(JSONObject o) {
        return new ReceiptValidation(str(o, "productBundleId"), str(o, "receipt"), o.optLong("osVersion"), o.optInt("tokenReceived"),
                o.optInt("booksEntitled"), o.optBoolean("isNewSubscriber"), str(o, "transactionStatus"));
    }

    // ---- writers

    static JSONObject of(Book b) {
        // The access level is written by name, which the reader accepts. getAccessLevel() must not
        // be null, or this throws.
        return obj("id", b.getId(), "localizationGroupId", b.getLocalizationGroupId(), "isbn13", b.getIsbn13(), "title", b.getTitle(),
                "synopsis", b.getSynopsis(), "expirationDate", b.getExpirationDate(), "releaseDate", b.getReleaseDate(),
                "audioAvailable", b.getAudioAvailable(), "pageCount", b.getPageCount(), "bookReaderPageCount", b.getBookReaderPageCount(),
                "languageIso", b.getLanguageIso(), "sampleAvailable", b.getSampleAvailable(), "samplePageCount", b.getSamplePageCount(),
                "readingLevel", b.getReadingLevel(), "epubFileSize", b.getEpubFileSize(), "epubSampleFileSize", b.getEpubSampleFileSize(),
                "priceInCredits", b.getPriceInCredits(), "starsAwarded", b.getStarsAwarded(), "subscriberAvailable", b.getSubscriberAvailable(),
                "franchiseId", b.getFranchiseId(), "accessLevel", b.getAccessLevel().name(), "isHiddenContent", b.getIsHiddenContent());
    }

    static JSONObject of(BookFranchise f) {
        return obj("id", f.getId(), "propertyId", f.getPropertyId(), "name", f.getName(), "category", f.getCategory(),
                "characters", f.getCharacters(), "tags", f.getTags());
    }

    static JSONObject of(BookCarousel c) {
        // Only the book ids are written, under "bookIds". Reading back needs the caller to resolve
        // them into books.
        JSONArray bookIds = new JSONArray();
        // getBooks() must not be null, or this throws.
        for (Book b : c.getBooks()) bookIds.put(b.getId());
        return obj("id", c.getId(), "title", c.getTitle(), "bookCarouselTypeId", c.getBookCarouselTypeId(),
                "bookCarouselTypeName", c.getBookCarouselTypeName(), "feature", c.getFeature(), "parameter", c.getParameter(),
                "animated", c.getAnimated(), "frameCount", c.getFrameCount(), "bookIds", bookIds);
    }

    static JSONObject of(BookProfile p) {
        return obj("bookId", p.getBookId(), "profileId", p.getProfileId(), "lastViewed", p.getLastViewed(), "sortOrder", p.getSortOrder(),
                "progression", p.getProgression(), "completed", p.getCompleted());
    }

    static JSONObject of(User u) {
        return obj("userId", u.getUserId(), "disneyId", u.getDisneyId(), "guestId", u.getGuestId(), "firstName", u.getFirstName(),
                "lastName", u.getLastName(), "detectedCountry", u.getDetectedCountry(), "email", u.getEmail(),
                "itemBundleId", u.getItemBundleId(), "tokenSpent", u.getTokenSpent(), "registrationDate", u.getRegistrationDate(),
                "isCodeRedeemed", u.getIsCodeRedeemed(), "isWebsiteUser", u.getIsWebsiteUser(), "isNewUser", u.getIsNewUser(),
                "redeemedProjects", new JSONArray(u.getRedeemedProjects()), "subscriber", u.getSubscriber(), "vip", u.getVip(),
                "merged", u.getMerged(), "isIapmade", u.getIsIapmade(), "isInactive", u.getIsInactive());
    }

    static JSONObject of(UserProfile p) {
        return obj("profileId", p.getProfileId(), "userId", p.getUserId(), "avatarId", p.getAvatarId(), "rankId", p.getRankId(),
                "firstName", p.getFirstName(), "gender", p.getGender(), "preferedLanguage", p.getPreferedLanguage(),
                "onboardingStatus", p.getOnboardingStatus(), "stars", p.getStars(), "credits", p.getCredits(), "hoh", p.getHoh(),
                "dob", p.getDob());
    }

    static JSONObject of(ProfileRank r) {
        return obj("id", r.getId(), "name", r.getName(), "rankDescription", r.getRankDescription(), "starRequired", r.getStarRequired());
    }

    static JSONObject of(Avatar a) {
        return obj("id", a.getId(), "name", a.getName(), "primaryColor", a.getPrimaryColor(), "secondaryColor", a.getSecondaryColor(),
                "onboarding", a.getOnboarding());
    }

    static JSONObject of(Banner b) {
        return obj("id", b.getId(), "name", b.getName(), "bannerDescription", b.getBannerDescription(), "url", b.getUrl(),
                "applicationElementName", b.getApplicationElementName(), "applicationElementLocation", b.getApplicationElementLocation(),
                "thumbnailUrl", b.getThumbnailUrl(), "subscriberLevelRequired", b.getSubscriberLevelRequired(),
                "memberLevelRequired", b.getMemberLevelRequired());
    }

    static JSONObject of(Product p) {
        // getProductDescription() is written under "description", the key the product reader
        // expects.
        return obj("id", p.getId(), "productTypeId", p.getProductTypeId(), "name", p.getName(), "description", p.getProductDescription(),
                "alreadyEntitled", p.getAlreadyEntitled(), "bookId", p.getBookId(), "amount", p.getAmount());
    }

    static JSONObject of(ProductBundle b) {
        // getProductBundleDescription() goes under "description". The products are nested through
        // array, and a null product list writes [].
        return obj("id", b.getId(), "appleId", b.getAppleId(), "appleProductId", b.getAppleProductId(), "googleId", b.getGoogleId(),
                "googleProductId", b.getGoogleProductId(), "csgiId", b.getCsgiId(), "name", b.getName(),
                "description", b.getProductBundleDescription(), "callout", b.getCallout(), "startDate", b.getStartDate(),
                "endDate", b.getEndDate(), "displayByDefault", b.getDisplayByDefault(), "alreadyEntitled", b.getAlreadyEntitled(),
                "alreadyBought", b.getAlreadyBought(), "displayOrder", b.getDisplayOrder(), "products", array(b.getProducts(), Json::of));
    }

    static JSONObject of(PromoApp a) {
        return obj("appId", a.getAppId(), "appName", a.getAppName(), "appDescription", a.getAppDescription(), "url", a.getUrl());
    }

    static JSONObject of(RewardItem i) {
        // getRewardItemDescription() goes under "description", matching rewardItem.
        return obj("itemId", i.getItemId(), "itemTypeId", i.getItemTypeId(), "name", i.getName(), "description", i.getRewardItemDescription(),
                "bookId", i.getBookId());
    }

    static JSONObject of(RewardItemBundle b) {
        // The bundle's description getter also maps to "description", matching rewardItemBundle.
        return obj("itemBundleId", b.getItemBundleId(), "name", b.getName(), "description", b.getRewardDescriptio(),
                "items", array(b.getItems(), Json::of));
    }

    static JSONObject of(AchievementStep s) {
        return obj("achievementStepId", s.getAchievementStepId(), "statisticVariableName", s.getStatisticVariableName(), "name", s.getName(),
                "achievementStepDescription", s.getAchievementStepDescription(), "goal", s.getGoal(), "currentGoalValue", s.getCurrentGoalValue(),
                "completed", s.getCompleted(), "completionDate", s.getCompletionDate());
    }

    static JSONObject of(Achievement a) {
        return obj("achievementId", a.getAchievementId(), "name", a.getName(), "achievementDescription", a.getAchievementDescription(),
                "completed", a.getCompleted(), "completionDate", a.getCompletionDate(), "seen", a.getSeen(),
                "userProfileAchievementSteps", array(a.getUserProfileAchievementSteps(), Json::of));
    }

    static JSONObject of(Statistic s) {
        return obj("profileId", s.getProfileId(), "nbrBookRead", s.getNbrBookRead(), "nbrDayBookRead", s.getNbrDayBookRead(),
                "nbrPageTurned", s.getNbrPageTurned());
    }

    static JSONObject of(LocalizationLocale l) {
        return obj("id", l.getId(), "code", l.getCode(), "name", l.getName(), "lastModified", l.getLastModified());
    }

    static JSONObject of(LocalizationResource r) {
        return obj("resourceId", r.getResourceId(), "resourceName", r.getResourceName(), "localizedText", r.getLocalizedText(),
                "fontSize", r.getFontSize());
    }
}
