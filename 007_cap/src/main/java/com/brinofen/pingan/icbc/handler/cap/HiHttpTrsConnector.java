/*
 * Sends a request through two HTTP exchanges made by the inherited connector. First it posts the
 * current message body to a signing service and takes the signature out of its XML reply. Then it
 * builds a query-string URL and a form-encoded body from message head items plus that signature,
 * and posts them to the transaction URL. Finally it decodes the reply into ETF text or records an
 * error code. Both exchanges reuse the same superclass instance, so URL, content type, timeout,
 * proxy and log are set again before each super.process call. The fields tmpUrl and signData carry
 * state between the steps of one process call.
 */
package com.brinofen.pingan.icbc.handler.cap;

import com.brinofen.coder.Coder;
import com.brinofen.coder.impl.KeyCoder;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.handler.HiHttpConnectorBCOM;
import com.brinofen.pingan.utils.MessageUtils;
import com.brinofen.pingan.utils.Utils;
import com.brinofen.pingan.utils.XmlUtils;
import com.brinofen.util.HiByteBuffer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.dom4j.DocumentException;

/**
 * 功能：调用加签机对请求数据签名后发送交易，并解析返回数据<br/>
 */

public class HiHttpTrsConnector extends HiHttpConnectorBCOM {
    /**
     * The logger is read from the context that is current when the connector is constructed, not
     * when process runs.
     */
    private Logger log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");
    private String encoding = "GBK"; // 默认字符集
    private String signUrl; // 签名Url
    private String url; // Url
    private String contentType = "application/x-www-form-urlencoded"; // contentType
    private String signContentType = "INFOSEC_SIGN/1.0"; // 签名contentType
    /**
     * Passed unchanged to the superclass for both the signing exchange and the transaction
     * exchange.
     */
    private int tmOut = 30; // 超时时间
    private String AND = "&";
    /**
     * tmpUrl is built in send and only applied in process after send returns; signData is filled
     * by getSign and read by send.
     */
    private String tmpUrl;
    private String signData; // 加签后数据
    private String signProxyHost; // 加签机使用Proxy的IP
    private int signProxyPort; // 加签机使用Proxy的PORT
    private String proxyHost; // 使用Proxy的IP
    private int proxyPort; // 使用Proxy的PORT

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getSignUrl() {
        return signUrl;
    }

    public void setSignUrl(String signUrl) {
        this.signUrl = signUrl;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The setter overrides are stored only on this class, so they reach the superclass only when
     * process or getSign copies them in before each super.process call.
     */
    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setSignContentType(String signContentType) {
        this.signContentType = signContentType;
    }

    public int getTmOut() {
        return tmOut;
    }

    @Override
    public void setTmOut(int tmOut) {
        this.tmOut = tmOut;
    }

    public void setSignProxyHost(String signProxyHost) {
        this.signProxyHost = signProxyHost;
    }

    public void setSignProxyPort(int signProxyPort) {
        this.signProxyPort = signProxyPort;
    }

    @Override
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    @Override
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * 调用加签机，对商户交易数据进行签名
     *
     * @throws HiException
     * @see com.brinofen.pingan.handler.HiHttpConnectorBCOM#process(HiMessageContext
     * hmc)
     */
    @Override
    public void process(HiMessageContext hmc) throws HiException {
        // Both fields are cleared at the start of every call, so they only ever hold values
        // derived from the current message.
        tmpUrl = "";
        signData = "";

        // step1: 组装签名数据，生成签名后数据
        getSign(hmc);

        // step2: 组装发送数据，发送签名后数据
        send(hmc);

        // This must come after send, because tmpUrl is only known then, and after getSign, which
        // pointed the superclass at signUrl.
        super.setUrl(tmpUrl);
        // 设置contentType
        super.setContentType(contentType);
        // 设置接收 超时时间
        super.setTmOut(tmOut);
        super.setLog(log);
        super.setProxyHost(proxyHost);
        super.setProxyPort(proxyPort);
        // After this call the current message body holds the transaction reply, which recv reads.
        super.process(hmc);

        // step3: 接收交易完成后返回的数据，并对数据解密
        recv(hmc);

    }

    /**
     * 生成签名后数据
     *
     * @param hmc
     */
    private void getSign(HiMessageContext hmc) throws HiException {
        HiMessage reqMsg = hmc.getCurrentMsg();
        // The body must be a HiByteBuffer; any other body type fails the cast with a
        // ClassCastException.
        byte[] reqData = ((HiByteBuffer) reqMsg.getBody()).getBytes();
        String reqDataStr = MessageUtils.bytesToString(reqData, encoding);
        if (log.isInfoEnabled()) {
            log.info("HiHttpTrsConnector发送签名解析前:[" + reqDataStr + "]");
        }

        HiByteBuffer buf = new HiByteBuffer(reqData);
        reqMsg.setBody(buf);
        super.setUrl(signUrl);
        // 发送InfoSec头部
        super.setContentType(signContentType);
        super.setLog(log);
        // 设置接收 超时时间
        super.setTmOut(tmOut);
        super.setProxyHost(signProxyHost);
        super.setProxyPort(signProxyPort);
        // The code then reads the signer's reply back from the body of the same message.
        super.process(hmc);

        byte[] rspData = ((HiByteBuffer) reqMsg.getBody()).getBytes();
        String rspDataStr = MessageUtils.bytesToString(rspData, encoding);
        if (log.isInfoEnabled()) {
            log.info("HiHttpTrsConnector签名结果解析前:[" + rspDataStr + "]");
        }

        // Only a result value of exactly "0" counts as success; any other value, or null, throws
        // here, so process stops before anything is sent to the transaction URL.
        String result = Utils.strXmlIntercept(rspDataStr, "result");
        if ("0".equals(result)) {
            signData = Utils.strXmlIntercept(rspDataStr, "sign");
            if (log.isInfoEnabled()) {
                log.info("HiHttpTrsConnector签名结果:[" + signData + "]");
            }
        } else {
            log.error("HiHttpTrsConnector签名结果:签名失败:[" + rspDataStr + "]");
            throw new HiException("签名失败:[" + rspDataStr + "]");
        }
    }

    /**
     * 发送交易数据
     *
     * @param hmc
     */
    protected void send(HiMessageContext hmc) throws HiException {

        HiMessage reqMsg = hmc.getCurrentMsg();

        // The parameters built below come from head items and signData, not from this body, which
        // is read here only for the log.
        byte[] reqData = ((HiByteBuffer) reqMsg.getBody()).getBytes();
        String reqDataStr = MessageUtils.bytesToString(reqData, encoding);
        if (log.isInfoEnabled()) {
            log.info("HiHttpTrsConnector发送解析前:[" + reqDataStr + "]");
        }

        // 生成发送报文头和外登报文体
        tmpUrl = getUrl(reqMsg);
        String postParams = getParams(reqMsg);
        // The signature goes in URL-encoded, as the last parameter.
        postParams += AND + EncodingUtil.formUrlEncode(new NameValuePair[] { new NameValuePair("reqData", signData) }, encoding);

        if (log.isInfoEnabled()) {
            log.info("postParams:[" + postParams + "]");
        }

        if (log.isInfoEnabled()) {
            log.info("HiHttpTrsConnector发送解析后: " + postParams);
        }

        // The superclass posts this form string as the body, using the contentType set in process.
        HiByteBuffer buf = new HiByteBuffer(MessageUtils.stringToBytes(postParams, encoding));
        reqMsg.setBody(buf);
    }

    /**
     * 接收交易完成后返回的数据
     *
     * @param hmc
     */
    protected void recv(HiMessageContext hmc) throws HiException {
        HiMessage rspMsg = hmc.getCurrentMsg();

        byte[] rspData = ((HiByteBuffer) rspMsg.getBody()).getBytes();
        String rspDataStr = MessageUtils.bytesToString(rspData, encoding);
        if (log.isInfoEnabled()) {
            log.info("HiHttpTrsConnector返回解析前:[" + rspDataStr + "]");
        }

        // 成功返回格式：reqData=Base64数据
        // 失败返回格式：errorCode=XXXXX

        int index = rspDataStr.indexOf("=");
        // A reply that starts with neither prefix leaves the body as received.
        if (rspDataStr.startsWith("reqData")) {
            rspDataStr = rspDataStr.substring(index + 1).trim();

            try {
                rspDataStr = MessageUtils.bytesToString(Coder.decryptBASE64(rspDataStr), encoding);
                if (log.isInfoEnabled()) {
                    log.info("HiHttpTrsConnector返回Base64解密:[" + rspDataStr + "]");
                }
                // A DocumentException raised while converting the decoded XML is logged and
                // rethrown wrapped in a HiException.
                rspDataStr = XmlUtils.strToETFStr(rspDataStr);
                if (log.isInfoEnabled()) {
                    log.info("HiHttpTrsConnector返回转ETF:[" + rspDataStr + "]");
                }
            } catch (DocumentException e) {
                e.printStackTrace();
                log.error(e, e);
                throw new HiException(e);
            }
            HiByteBuffer buf = new HiByteBuffer(MessageUtils.stringToBytes(rspDataStr, encoding));
            rspMsg.setBody(buf);
        } else if (rspDataStr.startsWith("errorCode")) {
            String errorCode = rspDataStr.substring(index + 1).trim();
            HiETF root = rspMsg.getETFBody();
            // The code is written as child "errorCode" of the message's ETF root.
            root.setChildValue("errorCode", errorCode);
        }
    }

    /**
     * 生成发送报文
     *
     * @param msg
     */
    private String getParams(HiMessage msg) throws HiException {

        StringBuffer params = new StringBuffer();

        // Version
        if (StringUtils.isEmpty(msg.getHeadItem("Version")))
            params.append("Version=" + "0.0.0.1");
        else
            params.append("Version=" + msg.getHeadItem("Version"));
        // TransCode
        params.append(AND + "TransCode=" + msg.getHeadItem("TRANSCODE"));
        // BankCode
        params.append(AND + "BankCode=" + msg.getHeadItem("BANKCODE"));
        // GroupCIS
        params.append(AND + "GroupCIS=" + msg.getHeadItem("GROUPCIS"));
        // ID
        params.append(AND + "ID=" + msg.getHeadItem("CERTID"));
        // PackageID
        params.append(AND + "PackageID=" + msg.getHeadItem("PACKAGEID"));
        // Cert 商户证书公钥
        String publicKey = "";
        // Cert stays an empty string unless CERTFIL is present. Unlike the items before it, its
        // value is form-encoded.
        if (!StringUtils.isEmpty(msg.getHeadItem("CERTFIL")))
            publicKey = KeyCoder.getPublicKeyStr(null, msg.getHeadItem("CERTFIL"), "");
        params.append(AND + EncodingUtil.formUrlEncode(new NameValuePair[] { new NameValuePair("Cert", publicKey) }, encoding));

        return params.toString();
    }

    /**
     * 生成发送url
     *
     * @param msg
     */
    private String getUrl(HiMessage msg) {
        // The result has the form url?userID=<CERTID>&PackageID=<PACKAGEID>&SendTime=<17 digits>,
        // where the digits run from year to milliseconds. CERTID and PACKAGEID also appear in the
        // form body, as ID and PackageID.
        StringBuffer params = new StringBuffer();

        // userID
        String userId = msg.getHeadItem("CERTID");
        params.append(getUrl() + "?" + "userID=" + userId);

        // PackageID
        String packageId = msg.getHeadItem("PACKAGEID");
        params.append(AND + "PackageID=" + packageId);

        Date currentTime = new Date();
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between calls.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String sendTime = formatter.format(currentTime);

        // sendTime
        params.append(AND + "SendTime=" + sendTime);

        log.info("url:" + params.toString());

        return params.toString();
    }

}
