package com.lorvitec.scheduler.util.upload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.webdav.lib.WebdavResource;

/**
 * Class to transfer report over webdav.
 * @see ReportMailer
 *
 */
public class WebDavUploader extends UploadManager {

    /**
     *
     * @param file
     * @throws Exception
     * @see com.lorvitec.scheduler.util.upload.UploadManager#upload(java.util.HashMap)
     */
    @Override
    public void upload(HashMap<String, File> file) throws Exception {
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
        StringBuffer url = new StringBuffer();
        if(useSsl)
            url.append("https://");
        else
            url.append("http://");
        url.append(host);
        if(port!=null) {
            url.append(":"+port);
        }
        url.append("/");
        if(remoteFolder!=null && !"".equals(remoteFolder)) {
            url.append(remoteFolder);
        }
        logger.info("Connecting to WebDav server "+url.toString());
        WebdavResource resource = new WebdavResource(url.toString(), credentials);
        Exception failure = null;
        for(String name : file.keySet()) {
            File f = file.get(name);
            try {
                // The map key is appended directly to the resource path. A failed file is logged
                // and skipped, the loop continues, and the upload fails once the connection is
                // closed.
                if(!resource.putMethod(resource.getPath()+name, f))
                    throw new IOException(resource.getStatusCode()+" "+resource.getStatusMessage());
            }
            catch (Exception ex) {
                logger.error("Error uploading file "+f.getName());
                logger.error(ex);
                failure = ex;
            }
        }
        logger.info("Closing connection to WebDav server");
        if(resource!=null)
            resource.close();
        if(failure!=null)
            throw failure;
    }

}
