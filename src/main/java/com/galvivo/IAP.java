package com.galvivo;

import android.text.TextUtils;

import com.galvivo.base.DataModel;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.IAPImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-App Purchasing에 대한 인터페이스 목록<br>
 */
public class IAP {
    /**
     * Tag passed with every API call and return log entry from this class.
     */
    public static final String TAG = "IAP";

    /**
     * IAP 모듈을 초기화하는 함수<br>
     * @param listener 콜백.
     */
    public static void initialize(IAPMarketInfoListener listener) {
        // Every public entry point follows the same order: log the call with its arguments,
        // delegate to the IAPImpl singleton, then log the return. The listener is logged through
        // its toString.
        String message = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, message);
        // The listener receives the result later. Returning from this method does not mean
        // initialization has finished.
        IAPImpl.getInstance().initialize(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * IAP 샵의 전체 상품 목록을 얻는 함수<br>
     * @param locationCode IAP 샵에서 상품을 식별하기 위해 지정한 그룹 구분 문자열.
     * @param listener 콜백.
     */
    public static void getShopInfo(String locationCode, IAPShopInfoListener listener) {
        String message = String.format("locationCode = %s, listener = %s", locationCode, listener);
        LoggerImpl.apiCalledLog(TAG, message);
        // A null locationCode is passed through unchanged and is logged as "null".
        IAPImpl.getInstance().getShopInfo(locationCode, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 주어진 상품을 결제하기 위한 함수<br>
     * @param purchasableId 상품 식별을 위해 게임 IAP에서 자체 지정하는 문자열.
     * @param listener 콜백.
     */
    @Deprecated
    public static void purchase(String purchasableId, IAPPurchaseListener listener) {
        String message = String.format("pid = %s, listener = %s", purchasableId, listener);
        LoggerImpl.apiCalledLog(TAG, message);
        IAPImpl.getInstance().purchase(purchasableId, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 주어진 상품을 결제하기 위한 함수.<br>
     * 로그에는 additionalInfo의 내용 대신 길이만 남김.
     * @param purchasableId {@link IAPProduct#gamePid}와 같음.
     * @param listener 콜백.
     */
    public static void purchase(String purchasableId, String extraPayload, IAPPurchaseReceiptListener listener) {
        // Only the payload's length is logged, never its text, so "abc" is written as 3. A null
        // payload logs an empty string.
        String message = String.format("pid = %s, additionalInfo = %s, listener = %s",
                purchasableId, (extraPayload != null) ? extraPayload.length() : "", listener);
        LoggerImpl.apiCalledLog(TAG, message);
        // The full payload is passed on even though only its length was logged.
        IAPImpl.getInstance().purchase(purchasableId, extraPayload, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 결제되었지만 아직 소비(consume)하지 않은 상품을 얻이 위한 함수.<br>
     * @param listener IAP 결제를 복구함 콜백.
     */
    @Deprecated
    public static void restore(IAPRestoreListener listener) {
        String message = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, message);
        IAPImpl.getInstance().restore(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 결제되었지만 아직 소비(consume)하지 않은 상품을 얻이 위한 함수.
     * @param listener IAP 결제를 복구함 콜백.
     */
    public static void restoreRecipt(IAPRestoreReceiptListener listener) {
        String message = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, message);
        IAPImpl.getInstance().restoreRecipt(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 배지 상품 정보를 얻어오기 위한 함수.<br>
     * @param locationCode 상품들을 식별하기 위해 IAP에서 지정된 문자열.
     * @param listener 콜백.
     */
    @Deprecated
    public static void getBadgeInfo(String locationCode, IAPBadgeInfoListener listener) {
        String message = String.format("locationCode = %s, listener = %s", locationCode, listener);
        LoggerImpl.apiCalledLog(TAG, message);
        IAPImpl.getInstance().getBadgeInfo(locationCode, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Open when wishing to select one among multiple IAP purchasing modules.<br>
     * @param listener 콜백.
     */
    public static void showMarketSelection(IAPMarketInfoListener listener) {
        String message = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, message);
        IAPImpl.getInstance().showMarketSelection(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 코인 잔량정보를 확인하기 위한 함수.
     * @param listener 콜백.
     */
    public static void getBalanceInfo(IAPBalanceInfoListener listener) {
        String message = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, message);
        IAPImpl.getInstance().getBalanceInfo(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 코인 충전을 위한 함수.<br>
     * @param listener 콜백.
     */
    public static void showCharge(IAPBalanceInfoListener listener) {
        String message = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, message);
        IAPImpl.getInstance().showCharge(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    // enumeration: caution to treat value as int
    public enum IAPType {
        APPLE_APPSTORE(1),
        GOOGLE_PLAYSTORE(2),
        HIVE_LEBI(3),
        ONESTORE(4);

        private int value;                      // IAP type 값

        IAPType(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
        public String getStringValue() { return String.valueOf(value); }
    }

    /**
     * Model object: IAP product information.<br>
     * {@link IAPShop#productList IAPShop's product list}에 포함됨
     */
    public static class IAPProduct extends DataModel {
        /**
         * Under JSON parsing this is read from the "pid" key.
         */
        public String   gamePid;                    // 게임에서 자체 정의한 문자열
        /**
         * Under JSON parsing this is read from the "market_pid" key.
         */
        public String   marketPid;                  // 그 외 다른 모듈에서 필요한 문자열

        public String   currency;                   // 화폐 단위
        public double   price;                      // 화폐 단위에 따른 가격
        /**
         * Read from "display_price". It is kept separate from price so the text can be shown as
         * delivered.
         */
        public String   displayPrice;               // 스토어 가격 정보

        @Deprecated
        public String   productType;                // 상품 타입
        @Deprecated
        public String   title;                      // 상품명
        @Deprecated
        public String   productDescription;         // 상품 설명
        @Deprecated
        public String   productImageUrl;            // 상품 이미지 URL

        @Deprecated
        public String   badgeImageUrl;              // 배지 상품 이미지 URL

        @Deprecated
        public String   titleLandscapeImageUrl;     // 이벤트 팝업 상품명 이미지 URL(가로)
        @Deprecated
        public String   titlePortraitImageUrl;      // 이벤트 팝업 상품명 이미지 URL(세로)
        @Deprecated
        public String   descLandscapeImageUrl;      // 이벤트 팝업 이미지 URL(가로)
        @Deprecated
        public String   descPortraitImageUrl;       // 이벤트 팝업 이미지 URL(세로)

        @Deprecated
        public long     salesStartUTC;              // 판매 기준 시작 시간
        @Deprecated
        public long     salesExpireUTC;             // 판매 기준 종료 시간

        @Deprecated
        public SeriesInfo seriesInfo = null;        // 연속상품 정보

        /**
         * This is an inner, non-static class, so every SeriesInfo needs an enclosing IAPProduct
         * instance. It cannot be created from a static context without one.
         */
        @Deprecated public class SeriesInfo extends DataModel
        {
            @Deprecated
            public int seriesSeq;                   // 연속상품 순서
            @Deprecated
            public int seriesTotalCount;            // 연속상품 총 개수
            @Deprecated
            public int seriesPurchaseStatus;        // 연속상품 구매 상태
            @Deprecated
            public String originalJson;

            public SeriesInfo() {}
            public SeriesInfo(int seriesSeq, int seriesTotalCount,
                              int seriesPurchaseStatus, String jsonString)
            {
                this.seriesSeq = seriesSeq;
                this.seriesTotalCount = seriesTotalCount;
                this.seriesPurchaseStatus = seriesPurchaseStatus;

                this.originalJson = jsonString;
            }

            public SeriesInfo(String jsonString) throws JSONException {
                // Both null and "" are rejected up front, with the same exception type the parser
                // throws.
                if (TextUtils.isEmpty(jsonString)) {
                    throw new JSONException("jsonProductInfo is null");
                }

                this.originalJson = jsonString;

                JSONObject jsonObj = new JSONObject(originalJson);

                // optInt yields 0 when a key is missing or not numeric, so 0 cannot be told apart
                // from absent.
                this.seriesSeq = jsonObj.optInt("seriesSeq");
                this.seriesTotalCount = jsonObj.optInt("seriesTotalCount");
                this.seriesPurchaseStatus = jsonObj.optInt("seriesPurchaseStatus");
            }

            @Override
            public String toString() {
                String tag = "[SeriesInfo]";

                String seqText = "\n    seriesSeq: " + seriesSeq;
                String countText = "\n    seriesTotalCount: " + seriesTotalCount;
                String statusText = "\n    seriesPurchaseStatus: " + seriesPurchaseStatus;

                return tag + seqText + countText + statusText + "\n";
            }
        }

        /**
         * Holds the exact text given to the JSON constructor. The other constructors store
         * whatever string the caller passes, possibly null.
         */
        public String originalJson;
        // 생성자 1
        public IAPProduct() {}
        // 생성자 2
        public IAPProduct(
                String gamePid, String marketPid,
                String currency, double price, String displayPrice,
                String title/*deprecated*/, String productDescription/*deprecated*/,
                String productImageUrl/*deprecated*/, String badgeImageUrl/*deprecated*/,
                String titleLandscapeImageUrl/*deprecated*/, String titlePortraitImageUrl/*deprecated*/,
                String descLandscapeImageUrl/*deprecated*/, String descPortraitImageUrl/*deprecated*/,
                long salesStartUTC/*deprecated*/, long salesExpireUTC/*deprecated*/,
                String productType/*deprecated*/,
                int seriesSeq, int seriesTotalCount, int seriesPurchaseStatus,
                String jsonString)
        {
            this.gamePid = gamePid;
            this.marketPid = marketPid;
            this.currency = currency;
            this.price = price;
            this.displayPrice = displayPrice;

            this.title = title;
            this.productDescription = productDescription;
            this.productImageUrl = productImageUrl;
            this.badgeImageUrl = badgeImageUrl;
            this.titleLandscapeImageUrl = titleLandscapeImageUrl;
            this.titlePortraitImageUrl = titlePortraitImageUrl;
            this.descLandscapeImageUrl = descLandscapeImageUrl;
            this.descPortraitImageUrl = descPortraitImageUrl;
            this.salesStartUTC = salesStartUTC;
            this.salesExpireUTC = salesExpireUTC;
            this.productType = productType;

            // Unlike the JSON constructor, this one always creates a SeriesInfo, even when all
            // three counts are 0. Code reading seriesInfo cannot rely on null meaning "not a
            // series product" for objects built this way.
            this.seriesInfo = new SeriesInfo(seriesSeq, seriesTotalCount, seriesPurchaseStatus, null);
            this.originalJson = jsonString;
        }
        // 생성자 3
        public IAPProduct(String jsonString) throws JSONException {
            // TextUtils.isEmpty covers both null and "", so neither reaches the parser. Any other
            // malformed text throws JSONException from the JSONObject constructor below.
            if (TextUtils.isEmpty(jsonString)) {
                throw new JSONException("jsonProductInfo is null");
            }

            this.originalJson = jsonString;

            // Missing string keys below become "" through optString, not null.
            JSONObject jsonObj = new JSONObject(originalJson);

            this.gamePid = jsonObj.optString("pid");
            this.marketPid = jsonObj.optString("market_pid");
            this.currency = jsonObj.optString("currency");
            // optDouble returns NaN when "price" is missing or not numeric, not 0. Check with
            // Double.isNaN before using the price in arithmetic.
            this.price = jsonObj.optDouble("price");
            this.displayPrice = jsonObj.optString("display_price");

            this.title = jsonObj.optString("title");
            this.productDescription = jsonObj.optString("description");
            this.productImageUrl = jsonObj.optString("product_img_url");
            this.badgeImageUrl = jsonObj.optString("badge_img_url");
            this.titleLandscapeImageUrl = jsonObj.optString("title_landscape_img_url");
            this.titlePortraitImageUrl = jsonObj.optString("title_portrait_img_url");
            this.descLandscapeImageUrl = jsonObj.optString("desc_landscape_img_url");
            this.descPortraitImageUrl = jsonObj.optString("desc_portrait_img_url");

            // -1 marks an absent start time, so a missing key is never confused with a real time
            // of 0 ms.
            this.salesStartUTC = jsonObj.optLong("sales_start_time_ms", -1L);
            // -1 marks an absent expiry, in the same way as the start time.
            this.salesExpireUTC = jsonObj.optLong("sales_expire_time_ms", -1L);
            // A product with no "product_type" key is treated as "general" rather than as an empty
            // string.
            this.productType = jsonObj.optString("product_type", "general");

            {
                // The shop JSON uses snake_case keys here ("series_seq"), while SeriesInfo(String)
                // reads camelCase keys ("seriesSeq"). seriesInfo stays null when this object is
                // absent. seriesInfo.originalJson is not filled on this path.
                JSONObject jsonSeries = jsonObj.optJSONObject("series_product_info");
                if (jsonSeries != null) {
                    this.seriesInfo = new SeriesInfo();
                    this.seriesInfo.seriesSeq = jsonSeries.optInt("series_seq");
                    this.seriesInfo.seriesTotalCount = jsonSeries.optInt("series_total_count");
                    this.seriesInfo.seriesPurchaseStatus = jsonSeries.optInt("series_purchase_status");
                }
            }
        }

        @Override
        public String toString() {
            String tag = "[IAPProduct]";

            String gamePidText = "\n    gamePid: "+ gamePid;
            String marketPidText = "\n    marketPid: "+ marketPid;
            String currencyText = "\n    currency: "+ currency;
            String priceText = "\n    price: "+ price;
            String displayPriceText = "\n    displayPrice: "+ displayPrice;
            String titleText = "\n    title: "+ title;
            String prodDescText = "\n    productDescription: "+ productDescription;
            String prodImgText = "\n    productImageUrl: "+ productImageUrl;
            String badgeImgText = "\n    badgeImageUrl: "+ badgeImageUrl;
            String titlesLandImgText = "\n    titleLandscapeImageUrl: "+ titleLandscapeImageUrl;
            String titlesPortImgText = "\n    titlePortraitImageUrl: "+ titlePortraitImageUrl;
            String descsLandImgText = "\n    descLandscapeImageUrl: "+ descLandscapeImageUrl;
            String descsPortImgText = "\n    descPortraitImageUrl: "+ descPortraitImageUrl;
            String saleStartText = "\n    salesStartUTC: "+ salesStartUTC;
            String saleExpireText = "\n    salesExpireUTC: "+ salesExpireUTC;
            String prodTypeText = "\n    productType: "+ productType;
            // A product without series data prints "null" here, because seriesInfo is left null
            // when the JSON has no series object.
            String seriesInfoText = "\n  "+ seriesInfo;

            return tag + gamePidText + marketPidText + currencyText + priceText + displayPriceText +
                    titleText + prodDescText + prodImgText + badgeImgText +
                    titlesLandImgText + titlesPortImgText + descsLandImgText + descsPortImgText +
                    saleStartText + saleExpireText +
                    prodTypeText + seriesInfoText +
                    "\n";
        }
    }

    /**
     * Model object: an IAP product container.<br>
     * {@link #getShopInfo(String, IAPShopInfoListener) getShopInfo()}의 결과 값으로 사용
     */
    public static class IAPShop extends DataModel {
        public String locationCode;
        public int shopId;
        public String shopType;

        @Deprecated
        public boolean badgeExist;
        @Deprecated
        public String  badgeImageUrl;

        public List<IAPProduct> productList;

        public String originalJson;
        // 생성자 1
        public IAPShop() {}
        // 생성자 2
        public IAPShop(String locationCode, int shopId, String shopType,
                       boolean badgeExist, String badgeImageUrl,
                       String jsonString, List<IAPProduct> productList)
        {
            this.locationCode = locationCode;
            this.shopId = shopId;
            this.shopType = shopType;

            this.badgeExist = badgeExist;
            this.badgeImageUrl = badgeImageUrl;

            this.originalJson = jsonString;
            // The caller's list is stored as given, so later changes to that list show through
            // this shop.
            this.productList = productList;
        }
        // 생성자 3
        public IAPShop(String jsonString) throws JSONException {
            // Null or empty shop text is rejected before parsing, so the string fields are never
            // left unset by this constructor.
            if (TextUtils.isEmpty(jsonString)) {
                throw new JSONException("jsonShopInfo is null");
            }

            this.originalJson = jsonString;

            JSONObject jsonObj = new JSONObject(originalJson);

            this.locationCode = jsonObj.optString("location_code");
            this.shopId = jsonObj.optInt("shop_id");
            this.shopType = jsonObj.optString("type");

            // The badge flag arrives as an int. Any non-zero value, such as 2, counts as true. A
            // missing or non-numeric value becomes 0 and therefore false.
            this.badgeExist = (jsonObj.optInt("badge") != 0);
            this.badgeImageUrl = jsonObj.optString("badge_img_url");

            // A shop without "product_list" fails as a whole with JSONException instead of
            // yielding an empty list. An empty array gives an empty list.
            this.productList = createProductList(jsonObj.optJSONArray("product_list"));
        }

        List<IAPProduct> createProductList(JSONArray jsonProductArray) throws JSONException {
            // A null array means the key was absent or not an array, and either case is rejected.
            if (jsonProductArray == null) throw new JSONException("Invalid shop product list");

            int size = jsonProductArray.length();
            // Sized to the array length, since exactly one product is added per element.
            List<IAPProduct> list = new ArrayList<>(size);

            for (int i=0; i<size; ++i) {
                // getJSONObject throws if any element is not an object, so one bad element fails
                // the whole shop. Later elements are not skipped past.
                JSONObject jsonObj = jsonProductArray.getJSONObject(i);
                // The element is serialized back to a string because IAPProduct only parses from
                // text. Its originalJson is therefore this element's re-serialized form, not a
                // slice of the shop JSON.
                IAPProduct product = new IAPProduct(jsonObj.toString());
                list.add(product);
            }
            return list;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("[IAPShop]");

            builder.append("\n    locationCode: " + locationCode);
            builder.append("\n    shopId: " + shopId);
            builder.append("\n    shopType: " + shopType);
            builder.append("\n    badgeExist: " + badgeExist);
            builder.append("\n    badgeImageUrl: " + badgeImageUrl);
            builder.append("\n    productList: ");
            // A shop built with the no-argument constructor has a null productList. The header is
            // still printed with nothing after it.
            if (productList != null) {
                for (IAPProduct product : productList) {
                    builder.append("\n" + product);
                }
            }
            builder.append("\n");

            return builder.toString();
        }
    }

    /**
     * Model object: IAP product transactional information.<br>
     * {@link #purchase(String, String, IAPPurchaseReceiptListener) purchase()}
     * 또는 {@link #restoreRecipt(IAPRestoreReceiptListener) }의 결과 값
     */
    public static class IAPReceipt extends DataModel {
        public IAPProduct   product;
        public String       iapTransactionId;
        public String       additionalInfo;

        /**
         * Leaves product, transaction id and additionalInfo null.
         */
        public IAPReceipt() {}
        /**
         * The product is stored as given, not copied.
         */
        public IAPReceipt(IAPProduct product, String iapTransactionId, String additionalInfo) {
            this.product = product;
            this.iapTransactionId = iapTransactionId;
            this.additionalInfo = additionalInfo;
        }

        @Override
        public String toString() {
            String tag = "[IAPReceipt]";

            String productText = "\n    product: "+ product;
            String tranIdText = "\n    iapTransactionId: "+ iapTransactionId;
            String extraPayloadText = "\n    additionalInfo: "+ additionalInfo;

            return tag + productText + tranIdText + extraPayloadText + "\n";
        }
    }

    /**
     * 배지 상품 정보.<br>
     */
    @Deprecated
    public static class IAPBadge extends DataModel {
        @Deprecated public String      locationCode;
        @Deprecated public int         shopId;
        @Deprecated public String      shopType;
        @Deprecated public boolean     badgeExist;
        @Deprecated public String      badgeImageUrl;

        @Deprecated public String originalJson;
        // 생성자 1
        public IAPBadge() {}
        // 생성자 2
        public IAPBadge(String locationCode, int shopId, String shopType,
                       boolean badgeExist, String badgeImageUrl,
                       String jsonString)
        {
            this.locationCode = locationCode;
            this.shopId = shopId;
            this.shopType = shopType;

            this.badgeExist = badgeExist;
            this.badgeImageUrl = badgeImageUrl;

            this.originalJson = jsonString;
        }
        // 생성자 3
        public IAPBadge(String jsonString) throws JSONException {
            // Null or empty badge text is rejected before parsing, just as the shop constructor
            // does.
            if (TextUtils.isEmpty(jsonString)) {
                throw new JSONException("jsonBadgeInfo is null");
            }

            this.originalJson = jsonString;

            JSONObject jsonObj = new JSONObject(originalJson);

            this.locationCode = jsonObj.optString("location_code");
            this.shopId = jsonObj.optInt("shop_id");
            this.shopType = jsonObj.optString("type");

            // Same conversion as IAPShop: a non-zero "badge" value is true, and missing or 0 is
            // false.
            this.badgeExist = (jsonObj.optInt("badge") != 0);
            this.badgeImageUrl = jsonObj.optString("badge_img_url");
        }

        /**
         * The badge for the engine, with the same keys as the plugin's shop object.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("locationCode", locationCode);
            json.put("shopId", shopId);
            json.put("shopType", shopType);
            json.put("badgeExist", badgeExist);
            json.put("badgeImageUrl", badgeImageUrl);
            json.put("originalJson", originalJson);
            return json;
        }
    }

    /**
     * Open when wishing to get information regarding IAPShop products.<br>
     *     {@link IAPProduct} 정보를 주기 위해 사용
     */
    public interface IAPShopInfoListener {
        /**
         * Callback for getting invoked at the completion of getting information regarding IAPShop products.<br>
         *     {@link IAPProduct} 정보를 주기 위한 콜백 함수
         * @param error result (fail, success)
         * @param shopInfo shop information(locationCode, shopType, IAPProducts.etc)
         * @param badgeStatus badge validity(deprecated field)
         */
        void onIAPShopInfo(ResultAPI error, IAPShop shopInfo, int badgeStatus);
    }

    /**
     * Listener type for getBadgeInfo. It receives one IAPBadge together with the result.
     */
    public interface IAPBadgeInfoListener {
        /**
         * 배지 상품 정보를 전달하는 콜백 함수<br>
         * @param error 에러 (실패/성공)
         * @param badgeInfo Badge Information (locationCode, shopType, IAPProducts.etc)
         */
        void onIAPBadge(ResultAPI error, IAPBadge badgeInfo);
    }

    /**
     * Open when in need of getting information regarding multiple IAP purchasing modules.<br>
     *     정보를 주기 위해 사용
     */
    public interface IAPMarketInfoListener {
        /**
         * Callback for getting invoked at the completion of getting information regarding multiple IAP purchasing modules.<br>
         *     {@link IAPType} 정보를 주기 위한 콜백 함수
         * @param error result (fail, success)
         * @param marketList the list of IAPtypes
         */
        void onIAPMarketInfo(ResultAPI error, List<IAPType> marketList);
    }

    /**
     * IAPProduct를 구매하기 위해 사용
     */
    @Deprecated
    public interface IAPPurchaseListener {
        /**
         * Callback for getting invoked at the completion of IAPProduct purchasing.<br>
         *     구매(purchase)를 위한 콜백 함수
         * @param error 에러 (실패/성공)
         * @param purchaseInfo 구매 물품 정보
         * @param transactionId 트랜잭션 ID
         */
        void onIAPPurchase(ResultAPI error, IAPProduct purchaseInfo, String transactionId);
    }

    /**
     * Listener type for purchase with an extra payload. The receipt carries the product,
     * transaction id and additional info.
     */
    public interface IAPPurchaseReceiptListener {
        /**
         * Callback for getting invoked at the completion of IAPProduct purchasing with receipt.<br>
         *     구매(purchase with receipt)를 위한 콜백 함수
         * @param error result (fail, success)
         * @param receipt purchase information (product, iapTransactionId, additionalInfo)
         */
        void onIAPPurchaseReceipt(ResultAPI error, IAPReceipt receipt);
    }

    /**
     * 결제되었지만 아직 소비(consume)하지 않은 상품을 얻이 위해 사용<br>
     */
    @Deprecated
    public interface IAPRestoreListener {
        /**
         * Callback for receiving products having purchased but not consumed.<br>
         * 결제되었지만 아직 소비(consume)하지 않은 상품에 대한 정보를 전달하는 콜백 함수
         *
         * @param error 에러 (실패/성공)
         * @param restoreList 구매가 되었지만 아직 소비가 되지 않은 상품들
         * @param signatureList 상품이 구매되었다는 서명 정보
         */
        void onIAPRestore(ResultAPI error, IAPProduct[] restoreList, String[] signatureList);
    }

    /**
     * Listener type for restoreRecipt. It receives an array of receipts for purchases not yet
     * consumed.
     */
    public interface IAPRestoreReceiptListener {
        /**
         * Callback for receiving receipts having purchased but not consumed.<br>
         * 결제되었지만 아직 소비(consume)하지 않은 상품에 대한 정보를 전달하는 콜백 함수
         * @param error result (fail, success)
         * @param receipts purchase information (product, iapTransactionId, additionalInfo)
         */
        void onIAPRestoreReceipt(ResultAPI error, IAPReceipt[] receipts);
    }

    /**
     * Open when in need of getting IAP balance information.<br>
     */
    public interface IAPBalanceInfoListener {
        /**
         * Callback for when the task of obtaining balance completes.<br>
         * 가져온 정보를 전달하기 위한 콜백 함수
         * @param error result (fail, success)
         * @param balanceInfo balance amount
         */
        void onIAPBalance(ResultAPI error, int balanceInfo);
    }
}
