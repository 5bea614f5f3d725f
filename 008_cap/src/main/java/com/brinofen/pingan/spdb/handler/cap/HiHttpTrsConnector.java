/*
 * Runs a message through three HTTP exchanges, each carried out by the inherited connector. First
 * the XML body goes to a signing service. The returned signature is then wrapped into a
 * length-prefixed packet and posted to the main endpoint. If the reply carries a signature, that
 * signature goes to a verification service before the reply is rebuilt. process calls send and
 * then recv on the same context; before each super.process call the superclass's URL, content
 * type, timeout, log and proxy are set again, and the code then reads that exchange's response
 * from the current message body. The signature field carries the signing result from the first
 * exchange into the packet built for the second.
 */
package com.brinofen.pingan.spdb.handler.cap;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.handler.HiHttpConnectorBCOM;
import com.brinofen.pingan.utils.MessageUtils;
import com.brinofen.pingan.utils.Utils;
import com.brinofen.util.HiByteBuffer;

import org.apache.commons.lang.StringUtils;

public class HiHttpTrsConnector extends HiHttpConnectorBCOM {

    /**
     * Taken from the current context's "SVR.log" property when the instance is created, and handed
     * to the superclass before every exchange.
     */
    private Logger log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");

    /**
     * Used for every byte/string conversion and, when non-empty, for the encoding in the outgoing
     * XML declaration.
     */
    private String encoding = "GB2312";

    private String signUrl;

    private String verifyUrl;

    private String url;

    private String contentType = "application/x-www-form-urlencoded";

    private String signContentType = "INFOSEC_SIGN/1.0";

    private String verifyContentType = "INFOSEC_VERIFY_SIGN/1.0";

    private int tmOut = 30;

    /**
     * Filled by send only when signing returns result 0; otherwise send throws before the value is
     * used.
     */
    private String signature = "";

    private String signProxyHost;

    private int signProxyPort;

    private String verifyProxyHost;

    private int verifyProxyPort;

    private String proxyHost;

    private int proxyPort;

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getSignUrl() {
        return signUrl;
    }

    public void setSignUrl(String signUrl) {
        this.signUrl = signUrl;
    }

    public String getVerifyUrl() {
        return verifyUrl;
    }

    public void setVerifyUrl(String verifyUrl) {
        this.verifyUrl = verifyUrl;
    }

    public String getUrl() {
        return url;
    }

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

    public String getVerifyContentType() {
        return verifyContentType;
    }

    public void setVerifyContentType(String verifyContentType) {
        this.verifyContentType = verifyContentType;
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

    public String getVerifyProxyHost() {
        return verifyProxyHost;
    }

    public void setVerifyProxyHost(String verifyProxyHost) {
        this.verifyProxyHost = verifyProxyHost;
    }

    public int getVerifyProxyPort() {
        return verifyProxyPort;
    }

    public void setVerifyProxyPort(int verifyProxyPort) {
        this.verifyProxyPort = verifyProxyPort;
    }

    @Override
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    @Override
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    @Override
    public void process(HiMessageContext ctx) {
        // Clears the signature so a value from an earlier call on this instance is never put into
        // a new packet.
        signature = "";
        send(ctx);
        recv(ctx);
    }

    protected void send(HiMessageContext ctx) {
        // 发送报文体给CA，取得签名
        HiMessage sign_msg = ctx.getCurrentMsg();
        HiByteBuffer sign_temp = (HiByteBuffer)sign_msg.getBody();
        String signBody = MessageUtils.bytesToString(sign_temp.getBytes(),
                encoding);
        // 获取需要签名的报文体
        signBody = "<body>" + Utils.strXmlIntercept(signBody, "body") + "</body>";
        if (log.isInfoEnabled()) {
            log.info("HiHttpTrsConnector发送签名解析前:[" + signBody + "]");
        }
        // Only the content of the body element is sent for signing, wrapped back in a single body
        // tag; this replaces the message body.
        sign_msg.setBody(new HiByteBuffer(MessageUtils.stringToBytes(signBody,
                encoding)));
        // These superclass settings stay in effect until the next exchange sets its own, so each
        // exchange must set all of them.
        super.setUrl(signUrl);
        super.setContentType(signContentType);
        super.setLog(log);
        super.setTmOut(tmOut);
        super.setProxyHost(signProxyHost);
        super.setProxyPort(signProxyPort);
        super.process(ctx);
        // 获取签名值
        sign_temp = (HiByteBuffer)sign_msg.getBody();
        String new_signBody = MessageUtils.bytesToString(sign_temp.getBytes(),
                encoding);
        if (log.isInfoEnabled()) {
            log.info("HiHttpTrsConnector签名结果解析前:[" + new_signBody + "]");
        }
        // Any result other than the string "0" throws HiException, including a missing tag, and
        // the main endpoint is then never contacted.
        String result = Utils.strXmlIntercept(new_signBody, "result");
        if(!"0".equals(result)) {
            log.error("HiHttpTrsConnector签名结果:签名失败:[" + new_signBody + "]");
            throw new HiException("签名失败:[" + new_signBody + "]");
        } else {
            signature = Utils.strXmlIntercept(new_signBody, "sign");
            if (log.isInfoEnabled()) {
                log.info("HiHttpTrsConnector签名结果:[" + signature + "]");
            }
        }

        //将签名后的值替换进原报文中，解析为传送格式，发送给核心
        HiMessage msg = ctx.getCurrentMsg();
        // At this point the body holds the signing service's response, not the original message;
        // it is only logged, and the packet below is built from header items and the signature
        // alone.
        HiByteBuffer bytes = (HiByteBuffer) msg.getBody();
        String saveBody = MessageUtils.bytesToString(bytes.getBytes(), encoding);
        if (log.isInfoEnabled()) {
            log.info("HiHttpTrsConnector发送解析前:[" + saveBody + "]");
        }

        StringBuffer sb = new StringBuffer();
        // A null or empty encoding falls back to GB2312 in the declaration, but the conversions
        // still use the field as set.
        if(StringUtils.isNotEmpty(encoding)){
            sb.append("<?xml version='1.0' encoding='").append(encoding).append("'?>");
        }else{
            sb.append("<?xml version='1.0' encoding='GB2312'?>");
        }
        sb.append("<packet>");
        sb.append("<head>");
        // Header items are appended as they are; a null item appears as the text "null" in the
        // packet.
        sb.append("<transCode>").append(msg.getHeadItem("TRANSCODE"))
                .append("</transCode>");
        sb.append("<signFlag>").append(msg.getHeadItem("SIGNFLAG"))
                .append("</signFlag>");
        sb.append("<packetID>").append(msg.getHeadItem("PACKAGEID"))
                .append("</packetID>");
        sb.append("<masterID>").append(msg.getHeadItem("MASTERID"))
                .append("</masterID>");
        sb.append("<timeStamp>").append(msg.getHeadItem("TIMESTAMP"))
                .append("</timeStamp>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append("<signature>").append(signature).append("</signature>");
        sb.append("</body>");
        sb.append("</packet>");
        String saveContent = sb.toString();

        // 6位长度前缀，长度包含前缀本身
        int saveCnt = 6 + saveContent.length();
        // The length counts the characters of the string, not encoded bytes, plus the six prefix
        // digits; for example 200 characters of XML give 206, sent as "000206". leftPad never
        // truncates, so a value over six digits would make the prefix longer.
        String saveCntStr = String.valueOf(saveCnt);
        saveCntStr = StringUtils.leftPad(saveCntStr, 6, '0') + saveContent;

        String postParams = saveCntStr;
        if (log.isInfoEnabled()) {
            log.info("postParams:[" + postParams + "]");
        }
        if (log.isInfoEnabled()) {
            log.info("HiHttpTrsConnector发送解析后: " + postParams);
        }
        // The framed packet is the whole POST body, sent with the main content type rather than as
        // form fields.
        msg.setBody(new HiByteBuffer(MessageUtils.stringToBytes(postParams, encoding)));
        // The main endpoint and its proxy replace the signing settings that are still on the
        // superclass.
        super.setUrl(url);
        super.setContentType(contentType);
        super.setTmOut(tmOut);
        super.setLog(log);
        super.setProxyHost(proxyHost);
        super.setProxyPort(proxyPort);
        super.process(ctx);
    }

    protected void recv(HiMessageContext ctx) {
        // The body now holds the main endpoint's response; res keeps this text because the verify
        // exchange overwrites the body.
        HiMessage msg = ctx.getCurrentMsg();
        HiByteBuffer responseData = (HiByteBuffer) msg.getBody();
        String res = MessageUtils.bytesToString(responseData.getBytes(), encoding);
        if (log.isInfoEnabled()) {
            log.info("HiHttpTrsConnector发送验签解析前:[" + res + "]");
        }

        String NewBody = "";
        //判断报文是否有签名
        String postParams = Utils.strXmlIntercept(res,"signature");
        if(StringUtils.isNotEmpty(postParams)){
            msg.addHeadItem("msgTyp", "S");
            if (log.isInfoEnabled()) {
                log.info("HiHttpTrsConnector发送验签postParams:[" + postParams + "]");
            }
            // Only the signature element's content is posted to the verification service.
            msg.setBody(new HiByteBuffer(MessageUtils.stringToBytes(postParams, encoding)));
            super.setUrl(verifyUrl);
            super.setContentType(verifyContentType);
            super.setLog(log);
            super.setTmOut(tmOut);
            super.setProxyHost(verifyProxyHost);
            super.setProxyPort(verifyProxyPort);
            super.process(ctx);

            HiByteBuffer verifyResultBuff = (HiByteBuffer) msg.getBody();
            String verifyResult = MessageUtils.bytesToString(verifyResultBuff.getBytes(), encoding);
            if (log.isInfoEnabled()) {
                log.info("HiHttpTrsConnector验签结果解析前:[" + verifyResult + "]");
            }
            // As with signing, anything but "0" throws, and the message body is left holding the
            // verification response.
            String verifyResp = Utils.strXmlIntercept(verifyResult,"result");
            if(!"0".equals(verifyResp)){
                log.error("HiHttpTrsConnector验签结果:验签失败:[" + verifyResult + "]");
                throw new HiException("验签失败:[" + verifyResult + "]");
            }else{
                String verifySIC = Utils.strXmlIntercept(verifyResult,"sic");
                if (log.isInfoEnabled()) {
                    log.info("HiHttpTrsConnector验签结果:[" + verifySIC + "]");
                }
                //将验签结果之前的内容抽取出来
                int index = res.lastIndexOf("?>");
                // The reply is rebuilt as the text after the last "?>" up to and including the
                // last "</head>", then the sic value, then a closing packet tag. For example
                // "<?xml ...?><packet><head>H</head><body>B</body></packet>" becomes
                // "<packet><head>H</head>" + sic + "</packet>". If either marker is missing, that
                // cut is skipped and an error is logged.
                String expParams = res;
                if(index != -1){
                    expParams = res.substring(index+2);
                }else{
                    log.error("the xml is legal:" + expParams);
                }
                index = expParams.lastIndexOf("</head>");
                if(index != -1){
                    expParams = expParams.substring(0,index+"</head>".length());
                }else{
                    log.error("the xml is legal:" + expParams);
                }
                //生成新的xml
                NewBody = expParams+verifySIC+"</packet>";
                if (log.isInfoEnabled()) {
                    log.info("HiHttpTrsConnector验签后重新组包结果:[" + NewBody + "]");
                }
            }
        }else{
            // Unsigned replies only lose their XML declaration; without "?>" the whole text is
            // kept.
            msg.addHeadItem("msgTyp", "D");
            int index = res.lastIndexOf("?>");
            if(index != -1){
                NewBody = res.substring(index+2);
            }else{
                NewBody = res;
                log.error("the xml is legal:" + res);
            }
            if (log.isInfoEnabled()) {
                log.info("HiHttpTrsConnector返回结果:[" + NewBody + "]");
            }
        }

        // Whichever path ran, the rebuilt text replaces the body in the same encoding for later
        // handlers.
        ctx.getCurrentMsg().setBody(new HiByteBuffer(MessageUtils
                .stringToBytes(NewBody, encoding)));
    }

}
