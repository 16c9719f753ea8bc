/*
 * Reads and rewrites a single XML file in the app's private files directory. The file stores
 * receivers as receiver elements under a receiverlist root, each with deviceaddress and devicename
 * children. Each operation loads the whole file into a DOM through getDocument, edits the tree,
 * and writes the whole tree back with a Transformer, so every call is a full read-modify-write.
 * Receivers are addressed by their zero-based position among receiver elements in document order,
 * which is how Receivers keeps its list in step. Failures that are caught are only logged, not
 * rethrown.
 */
package com.alnenix.hpchydraulics.receivers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLDOMParser {

    private final String TAG = "XMLDOMParser";
    /**
     * Element names used for both reading and writing; they are set in the constructor and public,
     * so changing one changes which elements every later call looks for.
     */
    public String RECEIVERLIST, RECEIVER, RECEIVER_DEVICENAME, RECEIVER_DEVICEADDRESS;
    public String xmlFilePath, xmlPath;

    private Context context;

    XMLDOMParser(Context context) {
        RECEIVERLIST = "receiverlist";
        RECEIVER = "receiver";
        RECEIVER_DEVICENAME = "devicename";
        RECEIVER_DEVICEADDRESS = "deviceaddress";

        this.context = context;
        xmlPath = context.getFilesDir().toString();
        // The file name is joined onto the files directory with a literal slash.
        xmlFilePath = context.getFilesDir() + "/HPClevelingV2.xml";
    }

    //region get XML data

    public Document getDocument(InputStream inputStream) {
        // Returns null when the parser can't be built or the stream can't be read or parsed;
        // callers must expect that. The stream is closed in every case.
        DocumentBuilderFactory objDocumentBuilderFactory = null;
        DocumentBuilder objDocumentBuilder = null;
        Document doc = null;
        try {

            objDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
            objDocumentBuilder = objDocumentBuilderFactory.newDocumentBuilder();

            InputSource is = new InputSource(inputStream);

            doc = objDocumentBuilder.parse(is);

        } catch (ParserConfigurationException ex) {
            Log.d("Error: ", ex.getMessage());
            return null;
        } catch (SAXException ex) {
            Log.d("Error: ", ex.getMessage());
            return null;
        } catch (IOException ex) {
            Log.d("Error: ", ex.getMessage());
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException ex) {
                Log.d("Error: ", ex.getMessage());
            }
        }

        return doc;
    }

    public String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        // getElementsByTagName searches all descendants, not only direct children, and only the
        // first match is used. When none match, item(0) returns null, which getTextNodeValue turns
        // into an empty string.
        return this.getTextNodeValue(n.item(0));
    }

    private String getTextNodeValue(Node node) {
        Node child;
        if (node != null) {
            if (node.hasChildNodes()) {
                // Returns the first TEXT_NODE child only. For example, an empty element such as an
                // empty devicename yields an empty string, and text held in a CDATA section is
                // skipped because its node type differs.
                for (child = node.getFirstChild(); child != null; child = child.getNextSibling()) {

                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }

                }
            }
        }
        return "";
    }

    public ArrayList<Receiver> getAllReceiversFromXML() {
        ArrayList<Receiver> listReceivers = new ArrayList<Receiver>();

        try {
            File myFile = new File(xmlFilePath);
            // A missing file is not an error: the method returns an empty list.
            if (myFile.exists()) {
                //file exists

                FileInputStream fIn = new FileInputStream(xmlFilePath);
                // If parsing fails, getDocument returns null and the next line throws a
                // NullPointerException. The catch below logs it, and the method returns the
                // still-empty list.
                Document doc = getDocument(fIn);

                // Matches receiver elements anywhere in the tree, in document order; that order
                // defines the indices Receivers uses.
                NodeList nodes = doc.getElementsByTagName(RECEIVER);

                for (int i = 0; i < nodes.getLength(); i++) {

                    Element e = (Element) nodes.item(i);

                    Receiver receiver = new Receiver();

                    receiver.setDeviceName(getValue(e, RECEIVER_DEVICENAME));
                    receiver.setDeviceAddress(getValue(e, RECEIVER_DEVICEADDRESS));

                    listReceivers.add(receiver);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "                           ReadXmlFile() = " + e.toString());
        }

        return listReceivers;
    }

    //endregion

    //region create XML data

    public void updateReceiverXML(int updateListPosition, String newName, String newAddress) {
        // Changes the receiver element at updateListPosition and rewrites the file. If the file is
        // missing, the inner catch leaves doc null and the next use throws. An out-of-range
        // position makes item() return null, so getChildNodes throws. In both cases the outer
        // catch logs it and nothing is written.
        try {
            //An instance of this class can produce DOM document trees from XML files.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            File myFile = new File(xmlFilePath);
            Document doc = null;
            try {
                FileInputStream fIn = new FileInputStream(xmlFilePath);
                doc = getDocument(fIn);
                doc.getDocumentElement();
            } catch (IOException e) {
                Log.e(TAG, "                           CreateXMLFile exeption() = " + e.toString());
            }

            NodeList receiverNodes = doc.getElementsByTagName(RECEIVER);
            Node receiverNode = receiverNodes.item(updateListPosition);
            NodeList receiverChildren = receiverNode.getChildNodes();
            // Only direct children are checked; a matching child's whole text is replaced by
            // setTextContent, and a missing child is not created.
            for (int f = 0; f < receiverChildren.getLength(); f++) {

                Node currentNode = receiverChildren.item(f);

                if (RECEIVER_DEVICENAME.equals(currentNode.getNodeName())) {
                    currentNode.setTextContent(newName);
                }
                if (RECEIVER_DEVICEADDRESS.equals(currentNode.getNodeName())) {
                    currentNode.setTextContent(newAddress);
                }
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource domSource = new DOMSource(doc);
            // The transform overwrites the whole file with the edited tree.
            StreamResult streamResult = new StreamResult(new File(xmlFilePath));
            transformer.transform(domSource, streamResult);

            Log.d(TAG, "Updated XML file on position: " + updateListPosition + " deviceName: " + newName + " deviceAddress: " + newAddress);

        } catch (Exception e) {
            Log.e(TAG, "updateReceiverXML ParserConfigurationException() = " + e.toString());
        }
    }

    //endregion

    //region save XML to file

    public void addReceiverToXMLFile(boolean receiverExists, String deviceAddress, String deviceName) {
        // Creates a document with an empty receiverlist root when the file does not exist,
        // otherwise loads it. When receiverExists is true, a new receiver element is appended at
        // the end of the root, so it takes the next index. The document is written to the file
        // even when receiverExists is false, which creates the file on first use.
        try {
            //An instance of this class can produce DOM document trees from XML files.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = null;
            Element rootEle = null;
            if (!new File(xmlFilePath).exists()) {
                //creating a new document
                doc = db.newDocument();

                // Creating root node
                rootEle = doc.createElement(RECEIVERLIST);
                // adding root node to document
                doc.appendChild(rootEle);

            } else {
                //file exists
                try {
                    FileInputStream fIn = new FileInputStream(xmlFilePath);
                    doc = getDocument(fIn);
                    rootEle = doc.getDocumentElement();
                } catch (IOException e) {
                    Log.e(TAG, "CreateXMLFile exeption() = " + e.toString());
                }
            }

            if (receiverExists && doc != null) {
                // Creating receiver node
                Element receiverEle = doc.createElement(RECEIVER);

                // adding receiver node to root node
                if (rootEle != null) {
                    rootEle.appendChild(receiverEle);


                    // Creating last children
                    Element deviceAdressEle = doc.createElement(RECEIVER_DEVICEADDRESS);
                    // The address child is written before the name; readers find children by tag
                    // name through getValue, so this order does not affect reading.
                    deviceAdressEle.appendChild(doc.createTextNode(deviceAddress));
                    receiverEle.appendChild(deviceAdressEle);

                    //add devicename to document
                    Element deviceNameEle = doc.createElement(RECEIVER_DEVICENAME);
                    deviceNameEle.appendChild(doc.createTextNode(deviceName));
                    receiverEle.appendChild(deviceNameEle);

                }
            }


            // for output to file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);

            // write to file
            StreamResult myFileStream = new StreamResult(new File(xmlFilePath));

            // write data
            transformer.transform(source, myFileStream);


        } catch (ParserConfigurationException e) {
            Log.e(TAG, "addReceiverToXMLFile ParserConfigurationException() = " + e.toString());
        } catch (TransformerException e) {
            Log.e(TAG, "addReceiverToXMLFile TransformerException() = " + e.toString());
        }

    }

    public void deleteReceiverFromXML(Integer xmlFilePosition) {
        // Detaches the receiver element at the zero-based position from its parent and rewrites
        // the file. Later receivers shift down by one, matching ArrayList.remove in Receivers. A
        // missing file surfaces as FileNotFoundException and is only logged.
        try {

            FileInputStream fIn = new FileInputStream(xmlFilePath);
            Document doc = getDocument(fIn);

            NodeList list = doc.getElementsByTagName(RECEIVER);
            Element e = (Element) list.item(xmlFilePosition);
            e.getParentNode().removeChild(e);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult myFileStream = new StreamResult(new File(xmlFilePath));
            transformer.transform(source, myFileStream);

            System.out.println("Done deleting in XML File");
        } catch (TransformerException e) {
            Log.d(TAG, "deleteReceiverFromXML TransformerException() = " + e.toString());

        } catch (FileNotFoundException e) {
            Log.d(TAG, "deleteReceiverFromXML FileNotFoundException() = " + e.toString());
        }
    }

    //endregion
}
