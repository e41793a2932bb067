package com.lorvitec.scheduler.util.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPUploader extends UploadManager {

    public void upload(HashMap<String, File> fileAr) throws Exception {
        // proceed turns false when the client is not connected, the remote directory cannot be
        // entered or a store is rejected. Later files are then skipped, logout still runs if the
        // client is connected, and the upload then fails.
        boolean proceed = true;
        // useSsl only produces a warning; the transfer is plain FTP.
        if(useSsl)
            logger.warn("SSL is not suported for FTP service."); //$NON-NLS-1$
        FTPClient client = new FTPClient();
        client.connect(host);
        logger.info("Connected to FTP host "+host); //$NON-NLS-1$
        // Login is attempted only when both username and password are set.
        if(username!=null && password!=null)
            client.login(username, password);
        else if(client.isRemoteVerificationEnabled())
            logger.warn("Remote verification is required: please specify username and password."); //$NON-NLS-1$
        client.setFileType(FTP.BINARY_FILE_TYPE);

        if(!client.isConnected()) {
            logger.error("Client is not connected to FTP server "+host); //$NON-NLS-1$
            proceed = false;
        }
        if(remoteFolder!=null && !"".equals(remoteFolder)) { //$NON-NLS-1$
            logger.info("Changing remote directory..."); //$NON-NLS-1$
            if(client.changeWorkingDirectory(remoteFolder))
                logger.info("New remote directory is: "+remoteFolder); //$NON-NLS-1$
            else {
                logger.error("Error changing to directory "+remoteFolder); //$NON-NLS-1$
                logger.error("try to verify remote path or login credentials."); //$NON-NLS-1$
                proceed = false;
            }
        }

        for(String name : fileAr.keySet()) {
            File file = fileAr.get(name);
            // Null file entries are skipped. The remote name is the map key, relative to the
            // current working directory.
            if(file!=null && proceed) {
                logger.info("Uploading file "+file.getName()); //$NON-NLS-1$
                FileInputStream input = new FileInputStream(file);
                proceed = client.storeFile(name, input);
                input.close();
            }
        }

        if(client.isConnected()) {
            logger.info("Logout from FTP host "+host); //$NON-NLS-1$
            client.logout();
            client.disconnect();
        }
        if(!proceed)
            throw new IOException("Upload to FTP host "+host+" failed."); //$NON-NLS-1$
    }


}
