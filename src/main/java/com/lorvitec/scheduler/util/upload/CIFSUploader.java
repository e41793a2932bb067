package com.lorvitec.scheduler.util.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

/**
 * Class to transfer report to a share on Win machine
 * using CIFS protocol implemented by JCIFS library.
 * @see ReportMailer
 *
 */
public class CIFSUploader extends UploadManager {

    private static final String WORKGROUP = "WORKGROUP"; //$NON-NLS-1$

    /**
     *
     * @param file
     * @throws Exception
     * @see com.lorvitec.scheduler.util.upload.UploadManager#upload(java.util.HashMap)
     */
    @Override
    public void upload(HashMap<String, File> file) throws Exception {

        String workGroup = WORKGROUP;

        // The workgroup property overrides the default WORKGROUP domain; props may be null.
        if(props!=null && props.containsKey("workgroup")) { //$NON-NLS-1$
            workGroup = props.getProperty("workgroup"); //$NON-NLS-1$
        }

        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(workGroup, username, password);
        StringBuffer path = new StringBuffer();
        path.append("smb://" + host + "/");  //$NON-NLS-1$  //$NON-NLS-2$
        if(remoteFolder!=null)
            path.append(remoteFolder);
        logger.info("Connecting to "+path.toString()); //$NON-NLS-1$
        for(String name : file.keySet()) {
            SmbFileOutputStream out = null;
            File f = file.get(name);
            try {
                String tmpPath = path.toString();
                tmpPath = tmpPath + name;
                out = new SmbFileOutputStream(new SmbFile(tmpPath, auth));
                logger.info("Uploading file: "+f.getName()+" to "+tmpPath); //$NON-NLS-1$  //$NON-NLS-2$
                // Reads the whole file into one array, sized from its length, before writing it in
                // a single call.
                byte[] data = new byte[(int)f.length()];
                InputStream inF = new FileInputStream(f);
                inF.readNBytes(data, 0, data.length);
                inF.close();
                if(out!=null) {
                    out.write(data);
                    out.flush();
                    out.close();
                }
            }
            catch (Exception ex) {
                logger.error("Error uploading file "+f.getName()); //$NON-NLS-1$
                logger.error(ex);
                throw ex;
            }
            finally {
                // Closes the share stream even when reading or writing failed.
                if(out!=null)
                    out.close();
            }
        }
        logger.info("Closing connection to CIFS share."); //$NON-NLS-1$
    }

}
