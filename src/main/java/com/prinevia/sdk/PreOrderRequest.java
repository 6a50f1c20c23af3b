/*
 * Builds a pre-order request for the preorder endpoint under apiBaseUrl from merchant order
 * details, device and client info, and signing data. generateSign returns a hash rather than
 * storing it, so callers must pass it to setSign before getHttpParams. The cyToken, chargeType,
 * isCard and cytokenSetId parameters are added only when chargeType is 1.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PreOrderRequest extends ApiRequest {
    /**
     * Starts as an empty string, so it is never sent as null; every other unset string field is
     * added with a null value.
     */
    private String cpUserId = "";
    private String appId;
    private String countryCode;
    private String currency;
    /**
     * deviceType, partPay and isCpDeal have no explicit default, so they start at 0 and are always
     * sent, as "0" when unset.
     */
    private int deviceType;
    private String cpOrderId;
    private double receivableAmount;
    private int partPay;
    private String productName;
    private String deviceDetail;
    private String cpOrderTime;
    private String clientOrderTime;
    private String clientIp;
    private String productDetail;
    private String to;
    private String sign;
    private String version;
    private String sdkVersion;
    private String timeZone;
    private int isCpDeal;
    private int logoSize = 128; //请求icon大小，默认为128
    private String phoneNum;

    /**
     * Defaults to 0. Only the value 1 switches on the four extra parameters in getHttpParams.
     */
    private int chargeType = 0;
    private int cyToken;
    private int isCard;
    private int cytokenSetId;

    public void setChargeType(int chargeType) {
        this.chargeType = chargeType;
    }

    public void setCyToken(int cyToken) {
        this.cyToken = cyToken;
    }

    public void setIsCard(int isCard) {
        this.isCard = isCard;
    }

    public void setCytokenSetId(int cytokenSetId) {
        this.cytokenSetId = cytokenSetId;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    @Override
    public String getBaseUrl() {
        return apiBaseUrl + "/api/order/preorder.htm";
    }


    public void setCpUserId(String cpUserId) {
        this.cpUserId = cpUserId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setReceivableAmount(double receivableAmount) {
        this.receivableAmount = receivableAmount;
    }

    public void setPartPay(int partPay) {
        this.partPay = partPay;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setIsCpDeal(int isCpDeal) {
        this.isCpDeal = isCpDeal;
    }

    public void setDeviceDetail(String deviceDetail) {
        this.deviceDetail = deviceDetail;
    }

    public void setCpOrderTime(String cpOrderTime) {
        this.cpOrderTime = cpOrderTime;
    }

    public void setClientOrderTime(String clientOrderTime) {
        this.clientOrderTime = clientOrderTime;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setProductDetail(String productDetail) {

        this.productDetail = productDetail;
    }

    public void setTo(String to) {
        this.to = to;

    }


    /**
     * Signs appId, cpOrderId, receivableAmount, currency, countryCode and the current oid as
     * key=value pairs joined by '&', with the app key appended without a separator. For example,
     * appId "a", order "c1", amount 9.5, currency "USD", country "US", oid "o" and key "k" give
     * "appId=a&cpOrderId=c1&receivableAmount=9.5&currency=USD&countryCode=US&oid=ok" before
     * hashing with Utils.md5.
     */
    public String generateSign(String appKey) {

        StringBuffer sb = new StringBuffer();
        sb.append("appId=").append(appId);
        sb.append("&cpOrderId=").append(cpOrderId);
        sb.append("&receivableAmount=").append(receivableAmount);
        sb.append("&currency=").append(currency);
        sb.append("&countryCode=").append(countryCode);
        // The oid is read from the LogCollector singleton at signing time and read again in
        // getHttpParams. If it changes in between, the sent oid and the signed one differ.
        sb.append("&oid=").append(LogCollector.getInstance().operateId);
        sb.append(appKey);
        return Utils.md5(sb.toString());
    }


    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }


    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }


    public void setVersion(String version) {
        this.version = version;

    }

    public void setLogoSize(int logoSize) {
        this.logoSize = logoSize;

    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("cpUserId", cpUserId));
        pairs.add(new BasicNameValuePair("appId", appId));
        pairs.add(new BasicNameValuePair("countryCode", countryCode));
        pairs.add(new BasicNameValuePair("currency", currency));
        pairs.add(new BasicNameValuePair("deviceType", deviceType + ""));
        pairs.add(new BasicNameValuePair("cpOrderId", cpOrderId));
        // Produces the same text the sign uses, so 9.5 becomes "9.5" and 10 becomes "10.0".
        pairs.add(new BasicNameValuePair("receivableAmount", receivableAmount + ""));
        pairs.add(new BasicNameValuePair("partPay", partPay + ""));
        pairs.add(new BasicNameValuePair("productName", productName));
        pairs.add(new BasicNameValuePair("deviceDetail", deviceDetail));
        pairs.add(new BasicNameValuePair("cpOrderTime", cpOrderTime));
        pairs.add(new BasicNameValuePair("clientOrderTime", clientOrderTime));
        pairs.add(new BasicNameValuePair("language", Utils.getLanguage()));
        pairs.add(new BasicNameValuePair("productDetail", productDetail));
        pairs.add(new BasicNameValuePair("isCpDeal", isCpDeal + ""));
        pairs.add(new BasicNameValuePair("to", to));
        pairs.add(new BasicNameValuePair("oid", LogCollector.getInstance().operateId));
        pairs.add(new BasicNameValuePair("sign", sign));
        pairs.add(new BasicNameValuePair("version", version));
        pairs.add(new BasicNameValuePair("sdkVersion", sdkVersion));
        pairs.add(new BasicNameValuePair("timeZone", timeZone));
        pairs.add(new BasicNameValuePair("logoSize", String.valueOf(logoSize)));
        // phoneNum is the only value left out when null or empty.
        if (!TextUtils.isEmpty(phoneNum)) {
            pairs.add(new BasicNameValuePair("phoneNum", phoneNum));
        }
        // When chargeType is 1, all four values are sent as decimal text. Otherwise setCyToken,
        // setIsCard and setCytokenSetId have no effect on the request.
        if (chargeType == 1) {
            pairs.add(new BasicNameValuePair("cyToken", String.valueOf(cyToken)));
            pairs.add(new BasicNameValuePair("chargeType", String.valueOf(chargeType)));
            pairs.add(new BasicNameValuePair("isCard", String.valueOf(isCard)));
            pairs.add(new BasicNameValuePair("cytokenSetId", String.valueOf(cytokenSetId)));
        }
        return pairs;
    }
}
