package com.melvitix.payment.client.core;

import com.brinofen.coder.impl.KeyCoder;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;

public class CebQpyMerchantSignVerify {
	/**
	 * 该方法从证书目录下取出商户密钥，<br>
	 * 对xml报文进行签名。<br>
	 * 
	 * @param xmlData 签名数据
	 * @param plainTagId 签名标签
	 * @param certPath 密钥目录
	 * @param keyPassword 密钥密码
	 * @param keyAlias 密钥别名
	 * @param log 日志打印
	 * @param encoding 签名数据编码
	 * @return String 签名后的数据
	 * @throws HiException
	 */
	public static String merchantSignXmlData_ABA(String xmlData,
			String plainTagId, String certPath, String keyPassword,
			String keyAlias, Logger log, String encoding) throws HiException {
		try {
			PrivateKey privateKey = KeyCoder.getPrivateKey(null, certPath, keyAlias, keyPassword);

			if (privateKey == null) {
				throw new HiException("The alias or password is wrong");
			}

			if (!(privateKey instanceof RSAPrivateKey)) {
				throw new HiException(
						"The key is not RSAPrivateKey,The class should Run under ABA");
			}

			if (log.isDebugEnabled()) {
				log.debug("签名数据:" + xmlData);
				log.debug("签名数据编码:" + encoding);
				log.debug("privateKey:" + privateKey.getAlgorithm());
				log.debug("plainTagId:" + plainTagId);
			}

			XmlSignatureHelper xmlsig = new XmlSignatureHelper(encoding);
			return xmlsig.sign(xmlData, plainTagId, privateKey);
		} catch (Exception e) {
			throw new HiException(e);
		}
	}

	/**
	 * 该方法是从证书目录下取出商户公钥并进行验证签名的合法性。
	 * 
	 * @param signData xml验证签名数据结果
	 * @param certPath 从证书目录下取出商户公钥
	 * @param keyPassword 密钥密码
	 * @param keyAlias 密钥别名
	 * @param log 日志打印
	 * @param encoding 数据编码
	 * @return boolean 验证签名结果
	 * @throws HiException
	 */
	public static boolean merchantVerifyXmlData_ABA(String signData,
			String certPath, String keyPassword, String keyAlias, Logger log, String encoding)
			throws HiException {

		if (log.isDebugEnabled()) {
			log.debug("验签数据编码:" + encoding);
		}

		if (signData == null) {
			throw new HiException(
					"Error:in MerchantXmlSignVerify.merchantVerifyXmlData_ABA() . signData is null");
		}
		try {
			PublicKey publicKey = KeyCoder.getPublicKey(null, certPath, keyAlias, keyPassword);
			if (publicKey == null) {
				throw new HiException(
						"Error:in merchantVerifyXmlData_ABA.merchantVerifyXmlData_ABA() . publicKey is null");
			}
			XmlSignatureHelper xmlsig = new XmlSignatureHelper(encoding);
			return xmlsig.verify(signData, publicKey);
		} catch (Exception e) {
			throw new HiException(e);
		}
	}

}
