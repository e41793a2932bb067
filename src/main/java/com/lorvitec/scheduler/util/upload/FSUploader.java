/*
 * Copies each file of the map to a local target with FileChannel transfers. The target path is
 * remoteFolder concatenated with the map key, or the key alone, relative to the working directory,
 * when no folder is set. A copy error is logged and rethrown, which stops the remaining files.
 */
package com.lorvitec.scheduler.util.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class FSUploader extends UploadManager {

    /**
     *
     * @param file
     * @throws Exception
     * @see com.lorvitec.scheduler.util.upload.UploadManager#upload(java.util.HashMap)
     */
    @Override
    public void upload(HashMap<String, File> file) throws Exception {
        for(String name : file.keySet()) {
            File f = file.get(name);
            FileChannel in = new FileInputStream(f).getChannel();
            File newFile = null;
            // This is plain concatenation: folder /out/ with key a.pdf gives /out/a.pdf, while
            // folder /out gives /outa.pdf.
            if(remoteFolder!=null && !"".equals(remoteFolder)) {
                newFile = new File(remoteFolder+name);
            }
            else
                newFile = new File(name);
            // FileOutputStream creates the target or truncates an existing one.
            FileChannel out = new FileOutputStream(newFile).getChannel();
            logger.info("Moving file "+f.getName()+" to "+newFile.getAbsolutePath()); //$NON-NLS-1$  //$NON-NLS-2$
            //starting position
            long start=0;
                // transferTo may move fewer bytes than requested, so start advances by each
                // returned count until the whole source size has been copied.
                try {
                    // Copy errors are logged and thrown. Both channels are closed in finally
                    // either way.
                    while(start<in.size())
                        start += in.transferTo(start, in.size()-start, out);
                }
                catch (Exception e) {
                    logger.error("Error copying file."); //$NON-NLS-1$
                    logger.error(e);
                    throw e;
                }
                finally {
                    if(in!=null)
                        in.close();
                    if(out!=null)
                        out.close();
                }
        }
    }

}
