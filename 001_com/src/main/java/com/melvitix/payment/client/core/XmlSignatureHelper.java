/*
 * Signs one element of an XML text with an RSA private key, and later checks such a signature with
 * the public key. sign parses the text and registers every id attribute as a DOM ID, so that a
 * reference of "#" plus the id can be resolved. It then builds a SHA-256 reference and an
 * RSA-SHA256 SignedInfo, inserts the Signature element directly after the chosen element, and
 * serializes the whole document again. verify reparses the signed text, registers the ids the same
 * way, and validates the first Signature element it finds.
 */
package com.melvitix.payment.client.core;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML签名：对id为plainTagId的元素做RSA签名，签名放在该元素之后、根元素之内
 */
public class XmlSignatureHelper {
	/**
	 * Charset name handed to the serializer in sign; verify does not read it.
	 */
	private String encoding;

	public XmlSignatureHelper(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Returns the full document text with the Signature inserted, and throws
	 * IllegalArgumentException when no element has an id equal to plainTagId.
	 */
	public String sign(String xmlData, String plainTagId, PrivateKey privateKey) throws Exception {
		Document doc = parse(xmlData);
		// A parsed document with no DTD or schema has no ID attributes, so without this
		// registration the "#id" reference could not be resolved when signing.
		Element plain = markIds(doc, plainTagId);
		if (plain == null) {
			throw new IllegalArgumentException("no element with id " + plainTagId);
		}
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		Reference ref = fac.newReference("#" + plainTagId,
				fac.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
				null, null);
		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
		// The Signature goes just before the next sibling, which places it right after the signed
		// element. When that element is its parent's last child, the two-argument context appends
		// the Signature at the end of the parent instead.
		Node next = plain.getNextSibling();
		DOMSignContext dsc = next == null ? new DOMSignContext(privateKey, plain.getParentNode())
				: new DOMSignContext(privateKey, plain.getParentNode(), next);
		// Computes the digest and the signature value, and adds the Signature element to doc in
		// place.
		fac.newXMLSignature(si, null).sign(dsc);

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Output starts at the root element, with no XML declaration.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}

	public boolean verify(String signedXml, PublicKey publicKey) throws Exception {
		Document doc = parse(signedXml);
		// Called only for its ID registration: a null id never equals an attribute value, so the
		// return here is always null.
		markIds(doc, null);
		// Relies on the namespace-aware parse below, and finds only Signature elements in the
		// XML-DSig namespace.
		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		// Text with no signature at all is reported as not verified, not as an error.
		if (signatures.getLength() == 0) {
			return false;
		}
		DOMValidateContext dvc = new DOMValidateContext(publicKey, signatures.item(0));
		// Only the first Signature in document order is checked. validate returns false when the
		// digest or the signature value no longer matches, for example after any signed text
		// changed.
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(dvc).validate(dvc);
	}

	private Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Any input that contains a DOCTYPE is rejected with a parse exception.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * 将各元素的id属性登记为ID，返回id为plainTagId的元素
	 */
	private Element markIds(Document doc, String plainTagId) {
		Element found = null;
		// "*" returns every element in document order, so when several elements share the id, the
		// last match is the one returned.
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			// Only an attribute named exactly id is registered; attributes named Id or ID are
			// ignored.
			if (e.hasAttribute("id")) {
				e.setIdAttribute("id", true);
				if (e.getAttribute("id").equals(plainTagId)) {
					found = e;
				}
			}
		}
		return found;
	}
}
