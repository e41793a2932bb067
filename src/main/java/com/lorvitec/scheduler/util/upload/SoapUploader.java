/*
 * Sends files to a SOAP endpoint by filling an XML template with each file's name and Base64
 * content, then posting it once over HTTP. upload reads the template and the SOAPAction value from
 * the properties. macroMatcher substitutes numbered macros, and doPost sends the result to host,
 * which serves as the full URL. Missing configuration is only logged, and then nothing is sent.
 */
package com.lorvitec.scheduler.util.upload;

import com.lorvitec.cpit.util.crypto.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class SoapUploader extends UploadManager {

    /**
     * Macros carry a suffix starting at 1: ${FILE_NAME_}1 and ${FILE_DATA_}1 refer to the first
     * file visited, ${FILE_NAME_}2 to the second.
     */
    private static final String FILE_NAME_MACRO = "${FILE_NAME_}"; //$NON-NLS-1$

    private static final String FILE_DATA_MACRO = "${FILE_DATA_}"; //$NON-NLS-1$

    public static final String XML_STUB = "xml.stub"; //$NON-NLS-1$
    public static final String SOAP_ADDRESS = "address"; //$NON-NLS-1$

    private String xml_stub;
    private String soap_address;

    public void upload(HashMap<String, File> files) throws Exception {
        // props is read without a null check, so it must be set before upload runs.
        xml_stub = props.getProperty(XML_STUB);
        soap_address = props.getProperty(SOAP_ADDRESS);
        if(xml_stub==null || "".equals(xml_stub) || soap_address==null || "".equals(soap_address)) { //$NON-NLS-1$ //$NON-NLS-2$
            logger.error("WS Uploader. Invocation stub or soap address are not defined. Please watch your configuration properties."); //$NON-NLS-1$
        }
        else {
            String xmlstub = macroMatcher(xml_stub, files);
            doPost(files, xmlstub);
        }
    }

    private void doPost(HashMap<String, File> file, String xmlstub) throws HttpException, IOException {
        PostMethod post = new PostMethod(host);
        // The body is encoded as ISO-8859-1 and sent with content type text/xml.
        RequestEntity entity = new StringRequestEntity(xmlstub, "text/xml", "ISO-8859-1"); //$NON-NLS-1$  //$NON-NLS-2$
        post.setRequestEntity(entity);
        // The SOAPAction header carries the configured address property.
        post.setRequestHeader("SOAPAction", soap_address); //$NON-NLS-1$
        HttpClient httpclient = new HttpClient();
        try {
          logger.info("[WSUploader] executing soap post..."); //$NON-NLS-1$
          // The status code is logged; a status other than 2xx then fails the upload.
          int result = httpclient.executeMethod(post);
          logger.info("Response status code: " + result); //$NON-NLS-1$
          logger.info("Response body: "); //$NON-NLS-1$
          logger.info(post.getResponseBodyAsString());
          if(result<200 || result>=300)
              throw new HttpException("Soap post failed with status code " + result); //$NON-NLS-1$
        } finally {
          post.releaseConnection();
        }
    }

    private static String macroMatcher(String xml, HashMap<String, File> files) throws IOException {
        // Numbering follows HashMap iteration order, which is not tied to insertion order, so with
        // several files the caller cannot fix which file gets which index.
        int idx = 1;
        for(String name : files.keySet()) {

            // replace already substitutes every occurrence, so this loop body runs at most once
            // per macro.
            while(xml.contains(FILE_NAME_MACRO+idx)) {
                xml = xml.replace(FILE_NAME_MACRO+idx, name);
            }

            File f  = files.get(name);
            byte[] data = new byte[(int)f.length()];
            InputStream in = new FileInputStream(f);
            in.readNBytes(data, 0, data.length);
            in.close();

            // The whole file is read into memory and embedded as Base64, so the request grows with
            // file size.
            String data_encoded = CryptoUtils.toBase64(data, true);
            while(xml.contains(FILE_DATA_MACRO+idx)) {
                xml = xml.replace(FILE_DATA_MACRO+idx, data_encoded);
            }
            idx++;
        }
        return xml;
    }

}
