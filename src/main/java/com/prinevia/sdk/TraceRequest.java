/*
 * Carries the order fields sent to the trace endpoint, signs them and turns them into form
 * parameters. Callers set the fields, call computeSign with the app secret and pass the result to
 * setSign, and only then call getHttpParams. The list sends whatever sign holds at that moment, so
 * a sign computed before a later setter call no longer matches the fields. The object is
 * Serializable so it can travel in fragment arguments; WebPagePaymentUI reads it back under
 * "trace_bean".
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TraceRequest extends ApiRequest implements Serializable{
    private String appId;
    private String channelId;
    private String countryCode;
    private String currency;
    private String productName;
    private String cyUserId;
    private double receivableAmount;
    private String cyOrderId;
    private String channelUseType;
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setCyUserId(String cyUserId) {
        this.cyUserId = cyUserId;
    }

    public void setReceivableAmount(double receivableAmount) {
        this.receivableAmount = receivableAmount;
    }

    public void setCyOrderId(String cyOrderId) {
        this.cyOrderId = cyOrderId;
    }

    public void setChannelUseType(String channelUseType) {
        this.channelUseType = channelUseType;
    }

    /**
     * Read once from the log collector's current operate id when the request object is built. The
     * same value is both signed and sent, even if the collector's id changes afterwards.
     */
    private String oid = LogCollector.getInstance().operateId;
    private String sign;

	public int getIsCombination() {
		return isCombination;
	}

	public void setIsCombination(int isCombination) {
		this.isCombination = isCombination;
	}

	/**
	 * Starts at 0 unless setIsCombination changes it, is sent as a number and is not part of the
	 * sign.
	 */
	private int isCombination = 0;

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Joins appId, cyOrderId, receivableAmount, currency, countryCode, channelId and oid as
     * key=value pairs in this fixed order. It then appends the secret with no separator and passes
     * the whole string to Utils.md5. A null field appears as the text "null", and the amount uses
     * Java's double text, so 10 becomes "10.0". productName, cyUserId, channelUseType and
     * isCombination stay out of the sign.
     */
    public String computeSign(String appSecret){
        StringBuilder sb = new StringBuilder();
        sb.append("appId="+appId);
        sb.append("&cyOrderId="+cyOrderId);
        sb.append("&receivableAmount="+ receivableAmount);
        sb.append("&currency="+ currency);
        sb.append("&countryCode="+ countryCode);
        sb.append("&channelId="+ channelId);
        sb.append("&oid="+ oid);
        sb.append(appSecret);
        return Utils.md5(sb.toString());
    }

	@Override
    public String getBaseUrl() {
		return coreBaseUrl + "/api/order/trace.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("channelId", channelId));
        params.add(new BasicNameValuePair("countryCode", countryCode));
        params.add(new BasicNameValuePair("currency", currency));
        params.add(new BasicNameValuePair("appId", appId));
        params.add(new BasicNameValuePair("cyUserId", cyUserId));
        // The amount goes as the same double text that computeSign signed; for example, 12.5 is
        // sent as "12.5".
        params.add(new BasicNameValuePair("receivableAmount", receivableAmount+""));

        params.add(new BasicNameValuePair("cyOrderId", cyOrderId));
        params.add(new BasicNameValuePair("productName", productName));
        params.add(new BasicNameValuePair("oid", oid));
        params.add(new BasicNameValuePair("sign", sign));
		params.add(new BasicNameValuePair("channelUseType", channelUseType));
		params.add(new BasicNameValuePair("isCombination", String.valueOf(isCombination)));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));

        return params;
    }



}
