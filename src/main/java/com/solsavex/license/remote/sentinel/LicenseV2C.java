/*
 * Parses the activation response XML once, in the constructor, and keeps the text of its first
 * activationString element for getActivationString. A parse error is thrown out of the
 * constructor, while a missing element leaves the activation string null.
 */
package com.solsavex.license.remote.sentinel;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenseV2C {

    private String xml;
    private Document doc;
    private String activationString;

    public LicenseV2C(String xml) throws Exception {
        this.xml = xml;
        makeV2C();
    }

    private void makeV2C() throws Exception {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Refuse DTDs so that external entities are never resolved
        try {
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // Fallback for parsers that lack the doctype feature: entity references are not
            // expanded instead.
            documentBuilderFactory.setExpandEntityReferences(false);
        }
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // The string is turned into UTF-8 bytes, and the parser reads them using the XML
        // declaration's encoding, or UTF-8 when the XML has none.
        ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        doc = documentBuilder.parse(bais);
        extractAll();
    }

    private void extractAll() {
        activationString = extractField("activationString");
    }

    private String extractField(String tag) {
        return extractFirstTextContent(doc.getElementsByTagName(tag));
    }

    private String extractFirstTextContent(NodeList list) {
        // getElementsByTagName returns only elements, so the first entry wins. getTextContent
        // joins nested text, so <activationString>A<b>B</b></activationString> gives AB.
        if (list != null && list.getLength() > 0) {
            for (int i = 0; i < list.getLength(); i++) {
                int type = list.item(i).getNodeType();
                if (type == Node.ELEMENT_NODE) {
                    return list.item(i).getTextContent();
                }
            }
        }
        return null;
    }

    public String getActivationString() {
        return activationString;
    }
}
