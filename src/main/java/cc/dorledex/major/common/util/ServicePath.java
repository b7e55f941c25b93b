/*
 * Turns an endpoint kind from UrlTypeEnum into a request address. getPath picks the path constant
 * for the kind through a switch. getFullUrl reads the server host from the UserSession singleton,
 * adds one slash separator when the host lacks a trailing one, and appends that path. Several
 * kinds share one path string. A handful of public constants hold complete absolute URLs that
 * getPath never returns.
 */
package cc.dorledex.major.common.util;

import android.content.Context;

public class ServicePath {

    /**
     * Host-relative paths. getFullUrl places each one after the host's slash, so none of them
     * starts with "/".
     */
    private static final String shareMsgPath = "v4/share/shareMsg.do";
    private static final String sharePath = "v4/share/share.do";

    private static final String moduleCheckPath = "v4/client/moduleCheck.do";
    private static final String checkinPath = "v4/user/checkin.do";
    private static final String checkinHistoryPath = "v4/user/checkin/history.do";
    private static final String appFlatListPath = "v4/appflat/list.do";
    private static final String refreshPath = "v4/user/refresh.do";
    /**
     * Unlike its neighbours this path has no v4/ prefix, so NotifyRecommendApp resolves directly
     * under the host root.
     */
    private static final String notifySelfPath = "appflat/notifySelf.do";
    private static final String convertPath = "v4/active/convert.do";
    private static final String categoryListPath = "v4/mall/goodsCategory/list.do";
    private static final String rootCategoryPath = "v4/goods/rootCategory.do";
    private static final String goodsListPath = "v4/mall/goods/list.do";
    /**
     * This is the same string as placeOrderPath, so GoodsBuy and PlaceOrder both resolve to
     * v4/mall/order.do.
     */
    private static final String goodsBuyPath = "v4/mall/order.do";
    private static final String goodsOrderListPath = "v4/goods/order/orderList.do";
    private static final String goodsOrderDetailPath = "v4/goods/order/orderDetail.do";
    private static final String goodsOrderCancelPath = "v4/goods/order/orderCancel.do";
    private static final String payOrderPath = "v4/pay/payOrder.do";
    private static final String payVerifyPath = "v4/pay/payVerify.do";
    /**
     * Unlike the other private constants, these two are complete URLs with scheme and query.
     * getPath returns them unchanged for SaServer and SaConfigure.
     */
    private static final String saServerUrl = "http://analytics.example/sa?project=procuction2";
    private static final String saConfigureUrl = "http://analytics.example/config/?project=procuction2";
    private static final String clientConfPath ="v4/client/conf.do";
    /**
     * FreeAuthority, InVpnAuthority and VpnLines all resolve under the v4/invpn/ prefix.
     */
    private static final String freeAuthorityPath = "v4/invpn/getFreeAuthority.do";
    private static final String probePath = "v4/probe/probe.do";
    /**
     * pushPath and pushRegisterIdPath hold the same string, so Push and PushRegisterId reach one
     * endpoint.
     */
    private static final String pushPath = "v4/push/updateRegistId.do";

    private static final String pushRegisterIdPath = "v4/push/updateRegistId.do";
    private static final String findNewsPath ="v4/news/getNews.do";

    /**
     * This is a public absolute URL with no UrlTypeEnum kind mapped to it, so it never passes
     * through getFullUrl.
     */
    public static final String termsOfServiceUrl = "http://www.app.example/termsofservices.html";

    /**
     * Mall endpoints all live under v4/mall/. The cart, favorite and order groups each share a
     * common prefix followed by an action segment.
     */
    private static final String shopHomePath = "v4/mall/home.do";
    private static final String goodsDetailPath = "v4/mall/goods/detail.do";
    private static final String tagGoodsPath ="v4/mall/goods/tagGoods.do";
    private static final String placeOrderPath = "v4/mall/order.do";
    private static final String orderListPath = "v4/mall/order/list.do";
    private static final String orderDetailPath = "v4/mall/order/detail.do";
    private static final String orderCancelPath = "v4/mall/order/cancel.do";
    private static final String cartListPath = "v4/mall/cart/list.do";
    private static final String cartSavePath = "v4/mall/cart/save.do";
    private static final String cartRemovePath = "v4/mall/cart/remove.do";
    private static final String cartClearPath = "v4/mall/cart/clear.do";
    private static final String cartUpdatePath = "v4/mall/cart/update.do";
    private static final String couponsCashSelectPath = "v4/mall/coupons/cash/select.do";
    private static final String saveFavoritePath = "v4/mall/goods/favorite/save.do";
    private static final String checkFavoritePath = "v4/mall/goods/favorite/check.do";
    private static final String favoriteListPath = "v4/mall/goods/favorite/list.do";
    private static final String favoriteRemovePath = "v4/mall/goods/favorite/remove.do";
    private static final String selectSalesPromotionPath = "v4/mall/salespromotion/select.do";
    private static final String payCurrencyPath = "v4/pay/currency.do";
    private static final String payResourcePath = "v4/pay/resource.do";

    /**
     * Like termsOfServiceUrl, these are public absolute addresses outside the getPath switch. The
     * two ws base URLs end in a slash, so a relative path appended to them needs no separator.
     */
    public static final String privacyPolicyUrl = "http://www.app.example/privacypolicy.html";
    public static final String inviteFriendsUrl = "http://www.partner.example/user/invitingFriends.html";
    public static final String wsBaseUrl = "http://ws.app.example/";
    public static final String devWsBaseUrl = "http://devws.app.example/";

    /**
     * User account endpoints. Kind names do not always match their path, for example ChangeEmail
     * resolves to v4/user/changeAccount.do and Register to v4/user/regist.do.
     */
    private static final String registerPath = "v4/user/regist.do";
    private static final String userLoginPath = "v4/user/login.do";
    private static final String bindAccountPath = "v4/user/account/bind.do";
    private static final String forgetPasswordPath = "v4/user/forgetPassword.do";
    private static final String verifyEmailCodePath = "v4/user/verificationMail.do";
    private static final String forgetUpdatePasswordPath = "v4/user/forgetUpdatePassword.do";
    private static final String vpnLinesPath = "v4/invpn/getLines.do";
    private static final String checkUpdatePath = "v4/client/versionCheck.do";
    private static final String couponListPath = "v4/coupon/list.do";
    private static final String useCouponPath = "v4/coupon/consume.do";
    private static final String giveCouponGiftPath = "v4/coupon/gift.do";
    private static final String inVpnAuthorityPath = "v4/invpn/getAuthority.do";
    private static final String myMessagePath = "v4/message/query.do";
    private static final String readMessagePath = "v4/message/read.do";
    private static final String countUnreadPath = "v4/message/countUnread.do";
    private static final String changeEmailPath = "v4/user/changeAccount.do";
    private static final String logoutPath = "v4/user/logout.do";
    private static final String changePasswordPath = "v4/user/updatePassword.do";
    private static final String bindEmailPath = "v4/user/account/bindEmail.do";
    private static final String boundListPath = "v4/user/account/bound/list.do";
    private static final String unBindPlatPath = "v4/user/account/unbind.do";

    /**
     * Requires a non-null host, since endsWith is called on it. For a host written as H, Register
     * yields H/v4/user/regist.do whether or not H already ends in a slash.
     */
    public static String getFullUrl(Context context, UrlTypeEnum urlType) {
        // The empty start value is always replaced, since both branches assign.
        String fullUrl = "";

        // sometimes the host ends with / , sometimes not
        String host = UserSession.getInstance().getServerHost(context);
        // Only the last character is checked, so exactly one slash is added when it is missing,
        // and a host already ending in slashes keeps them all.
        if (host.endsWith("/")) {
            fullUrl = UserSession.getInstance().getServerHost(context).concat(getPath(urlType));
        } else {
            fullUrl = UserSession.getInstance().getServerHost(context).concat("/").concat(getPath(urlType));
        }

        return fullUrl;
    }

    /**
     * Every UrlTypeEnum constant currently has a case, so the default branch matters only when a
     * constant is added without one. That kind then gets "" and getFullUrl returns just the host
     * with a trailing slash. A null urlType throws NullPointerException when the switch reads it.
     */
    public static String getPath(UrlTypeEnum urlType) {
        String path = "";

        switch (urlType) {
            case Register:
                path = registerPath;
                break;
            case UserLogin:
                path = userLoginPath;
                break;
            case BindAccount:
                path = bindAccountPath;
                break;
            case ForgetPassword:
                path = forgetPasswordPath;
                break;
            case VpnLines:
                path = vpnLinesPath;
                break;
            case CheckUpdate:
                path = checkUpdatePath;
                break;
            case VerifyEmailCode:
                path = verifyEmailCodePath;
                break;
            case ForgetUpdatePassword:
                path = forgetUpdatePasswordPath;
                break;
            case CouponList:
                path = couponListPath;
                break;
            case UseCoupon:
                path = useCouponPath;
                break;
            case GiveCouponGift:
                path = giveCouponGiftPath;
                break;
            case InVpnAuthority:
                path = inVpnAuthorityPath;
                break;
            case FreeAuthority:
                path = freeAuthorityPath;
                break;
            case MyMessage:
                path = myMessagePath;
                break;
            case ReadMessage:
                path = readMessagePath;
                break;
            case CountUnread:
                path = countUnreadPath;
                break;
            case ChangeEmail:
                path = changeEmailPath;
                break;
            case Logout:
                path = logoutPath;
                break;
            case ChangePassword:
                path = changePasswordPath;
                break;
            case ShareMsg:
                path = shareMsgPath;
                break;
            case Share:
                path = sharePath;
                break;
            case ModuleControl:
                path = moduleCheckPath;
                break;
            case CheckIn:
                path = checkinPath;
                break;
            case CheckInHistory:
                path = checkinHistoryPath;
                break;
            // Kind names and constant names differ here, as with AppFlat to appFlatListPath and
            // ModuleControl to moduleCheckPath, so read the switch when tracing a kind to its
            // path.
            case AppFlat:
                path = appFlatListPath;
                break;
            case Refresh:
                path = refreshPath;
                break;
            case NotifyRecommendApp:
                path = notifySelfPath;
                break;
            case Convert:
                path = convertPath;
                break;
            case RootCategory:
                path = rootCategoryPath;
                break;
            case CategoryList:
                path = categoryListPath;
                break;
            case GoodsList:
                path = goodsListPath;
                break;
            case GoodsBuy:
                path = goodsBuyPath;
                break;
            // OrderDetail and OrderCancel resolve under v4/mall/order/.
            case OrderDetail:
                path = orderDetailPath;
                break;
            case OrderCancel:
                path = orderCancelPath;
                break;
            case PayOrder:
                path = payOrderPath;
                break;
            case PayVerify:
                path = payVerifyPath;
                break;
            // SaServer and SaConfigure return complete URLs, not host-relative paths.
            case SaServer:
                path = saServerUrl;
                break;
            case SaConfigure:
                path = saConfigureUrl;
                break;
            case ClientConf:
                path = clientConfPath;
                break;
            case Probe:
                path = probePath;
                break;
            case Push:
                path = pushPath;
                break;
            case PushRegisterId:
                path = pushRegisterIdPath;
                break;
            case BindEmail:
                path = bindEmailPath;
                break;
            case BoundList:
                path = boundListPath;
                break;
            case UnBindPlat:
                path = unBindPlatPath;
                break;
            case ShopHome:
                path = shopHomePath;
                break;
            case FindNews:
                path = findNewsPath;
                break;
            case TagGoods:
                path = tagGoodsPath;
                break;
            case PlaceOrder:
                path = placeOrderPath;
                break;
            case OrderList:
                path = orderListPath;
                break;
            case GoodsDetail:
                path = goodsDetailPath;
                break;
            case CartList:
                path = cartListPath;
                break;
            case CartSave:
                path = cartSavePath;
                break;
            case CartRemove:
                path = cartRemovePath;
                break;
            case CartClear:
                path = cartClearPath;
                break;
            case CartUpdate:
                path = cartUpdatePath;
                break;
            // Case labels are enum constants, so this lowercase name must match the declaration
            // exactly.
            case couponsCashSelect:
                path = couponsCashSelectPath;
                break;
            case SaveFavorite:
                path = saveFavoritePath;
                break;
            case SelectSalesPromotion:
                path = selectSalesPromotionPath;
                break;
            case PayCurrency:
                path = payCurrencyPath;
                break;
            case CheckFavorite:
                path = checkFavoritePath;
                break;
            case FavoriteList:
                path = favoriteListPath;
                break;
            case FavoriteRemove:
                path = favoriteRemovePath;
                break;
            case PayResource:
                path = payResourcePath;
                break;
            default:
                break;
        }

        return path;
    }

    /**
     * Declaration order fixes each constant's ordinal and its position in values(), while getPath
     * matches by constant. Adding a kind needs a new path constant and a case, otherwise it
     * resolves to an empty path.
     */
    public enum UrlTypeEnum {
        Register,
        UserLogin,

        ForgetPassword,
        VpnLines,
        CheckUpdate,
        VerifyEmailCode,
        ForgetUpdatePassword,
        CouponList,

        UseCoupon,
        GiveCouponGift,
        InVpnAuthority,
        MyMessage,

        ReadMessage,
        CountUnread,
        ChangeEmail,
        Logout,

        ChangePassword,
        ShareMsg,
        Share,
        ModuleControl,

        CheckIn,
        CheckInHistory,
        AppFlat,
        Refresh,

        NotifyRecommendApp,
        Convert,
        CategoryList,
        RootCategory,

        GoodsList,
        GoodsBuy,
        OrderDetail,
        OrderCancel,

        PayOrder,
        PayVerify,
        SaServer,
        SaConfigure,

        ClientConf,
        Probe,
        Push,
        FreeAuthority,

        BindAccount,
        PushRegisterId,
        BindEmail,
        BoundList,
        UnBindPlat,

        couponsCashSelect,
        ShopHome,
        FindNews,
        FavoriteList,
        FavoriteRemove,
        SaveFavorite,
        CheckFavorite,
        TagGoods,
        CartList,
        CartSave,
        CartRemove,
        CartClear,
        CartUpdate,
        PlaceOrder,
        OrderList,
        GoodsDetail,
        SelectSalesPromotion,
        PayCurrency,
        /**
         * Java enum syntax allows the trailing comma after the last constant.
         */
        PayResource,
    }
}
