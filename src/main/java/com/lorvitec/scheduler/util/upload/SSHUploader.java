package com.lorvitec.scheduler.util.upload;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Uploads over SSH on port 22, using SCP by default or SFTP when "use.sftp" is "true". Password
 * login is used unless "ssh.passwordless" is "true", in which case a key file is used.
 */
public class SSHUploader extends UploadManager {

    private static final String CHMOD_FILE_TO     = "C0644"; //$NON-NLS-1$
    private static final String EXEC_CMD          = "exec"; //$NON-NLS-1$

    public static final String ERR      = "ERR"; //$NON-NLS-1$
    public static final String INFO      = "INFO"; //$NON-NLS-1$

    public static final String P_PASSWORDLESS = "ssh.passwordless"; //$NON-NLS-1$
    public static final String P_KEYDIR = "ssh.keys.dir"; //$NON-NLS-1$
    public static final String P_USESFTP = "use.sftp"; //$NON-NLS-1$

    /**
     * upload sets these to true and never resets them, so once enabled they stay on for later
     * calls on the same instance.
     */
    private boolean passwordless = false;
    private boolean usesftp = false;

    /**
     *
     * @param fileAr
     * @throws Exception
     * @see com.lorvitec.scheduler.util.upload.UploadManager#upload(java.util.HashMap)
     */
    @Override
    public void upload(HashMap<String, File> fileAr) throws Exception {
        if(props!=null && props.containsKey(P_PASSWORDLESS)) {
            String t = props.getProperty(P_PASSWORDLESS, ""); //$NON-NLS-1$
            if(Boolean.TRUE.toString().equalsIgnoreCase(t)) {
                passwordless = true;
                logger.info("Using passwordless login"); //$NON-NLS-1$
            }
        }
        if(props!=null && props.containsKey(P_USESFTP)) {
            String t = props.getProperty(P_USESFTP, ""); //$NON-NLS-1$
            if(Boolean.TRUE.toString().equalsIgnoreCase(t)) {
                usesftp = true;
                logger.info("Using SFTP transfer protocol"); //$NON-NLS-1$
            }
        }

        JSch jsch = new JSch();

        Session session = jsch.getSession(username, host, 22);

        if(!passwordless) {
            session.setPassword(password);
            // LocalUInfo answers no to host-key prompts, so a host not listed in known_hosts is
            // rejected by JSch.
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {

            String basepath = null;
            // check is defined key base dir
            if( props!=null && props.containsKey(P_KEYDIR) ) {
                String t = props.getProperty(P_KEYDIR, ""); //$NON-NLS-1$
                if(!StringTools.isEmpty(t)) {
                    basepath = t;
                    // A trailing "/" is ensured, so "keys" plus "id_rsa" becomes "keys/id_rsa".
                    if(!basepath.endsWith("/")) { //$NON-NLS-1$
                        basepath += "/"; //$NON-NLS-1$
                    }
                    logger.debug("Using base base directory ["+basepath+"] for SSH client key files"); //$NON-NLS-1$  //$NON-NLS-2$
                }
            }

            String userHome = System.getProperty("user.home"); //$NON-NLS-1$
            String khost = userHome + "/.ssh/known_hosts"; //$NON-NLS-1$
            // Key lookup order in the user home is .ssh/id_rsa, .ssh/id_dsa, .ssh2/id_rsa, then
            // .ssh2/id_dsa. The last one is used even if it does not exist.
            String isf = userHome + "/.ssh/id_rsa"; //$NON-NLS-1$
            File isfile = new File(isf);
            if(!isfile.exists()) {
                isf = userHome + "/.ssh/id_dsa"; //$NON-NLS-1$
                isfile = new File(isf);
                if(!isfile.exists()) {
                    isf = userHome + "/.ssh2/id_rsa"; //$NON-NLS-1$
                    isfile = new File(isf);
                    if(!isfile.exists())
                        isf = userHome + "/.ssh2/id_dsa"; //$NON-NLS-1$
                }
            }

            // A configured key directory replaces both the known_hosts file and the key: id_rsa
            // there if it exists, otherwise id_dsa.
            if(!StringTools.isEmpty(basepath)) {
                khost = basepath+"known_hosts"; //$NON-NLS-1$
                isf = basepath + "id_rsa"; //$NON-NLS-1$
                isfile = new File(isf);
                if(!isfile.exists())
                    isf = basepath + "id_dsa"; //$NON-NLS-1$
            }
            jsch.setKnownHosts(khost);
            jsch.addIdentity(isf);
        }
        UserInfo ui = new LocalUInfo();
        session.setUserInfo(ui);
        session.connect();
        logger.info("Connected to SSH host "+host); //$NON-NLS-1$

        ChannelSftp sftpch = null;

        if(usesftp) {
            Channel sft = session.openChannel("sftp"); //$NON-NLS-1$
            sftpch = (ChannelSftp)sft;
            sftpch.connect();
        }

        for(String name : fileAr.keySet()) {
            File f = fileAr.get(name);
            logger.info("Uploading file "+f.getName()); //$NON-NLS-1$
            FileInputStream fis = null;

            if(!usesftp) {
                //using SCP
                String command="scp -p -t "; //$NON-NLS-1$
                if(!StringTools.isEmpty(remoteFolder))
                    command = command + quote(remoteFolder + name);
                else {
                    logger.warn("Remote directory not specified: use /home/"+username+" as default."); //$NON-NLS-1$ //$NON-NLS-2$
                    command = command + quote("/home/"+username+"/"+name); //$NON-NLS-1$ //$NON-NLS-2$
                }
                Channel channel = session.openChannel(EXEC_CMD);
                ((ChannelExec)channel).setCommand(command);
                OutputStream out = channel.getOutputStream();
                InputStream  in  = channel.getInputStream();
                channel.connect();
                // Order of the exchange: wait for the receiver's ack, send the header, wait for an
                // ack, send the bytes, send a zero byte, wait for the final ack. A nonzero ack fails
                // the upload.
                if(checkAck(in)!=0)
                    throw new IOException("Input output error!"); //$NON-NLS-1$
                long filesize = f.length();
                // Example: a 2048-byte file "r.pdf" gives the header "C0644 2048 r.pdf\n"; 0644 is
                // the mode the remote file gets.
                command = CHMOD_FILE_TO + " " +filesize +" " +name +"\n"; //$NON-NLS-1$  //$NON-NLS-2$
                out.write(command.getBytes()); out.flush();
                if(checkAck(in)!=0)
                    throw new IOException("Input output error!"); //$NON-NLS-1$
                fis = new FileInputStream(f);
                byte[] buf = new byte[1024];
                while(true) {
                    int len = fis.read(buf, 0, buf.length);
                    if(len <= 0)
                        break;
                    out.write(buf, 0, len);
                }
                fis.close();
                fis = null;
                // send '\0'
                buf[0]=0; out.write(buf, 0, 1); out.flush();
                if(checkAck(in)!=0)
                    throw new IOException("Input output error!"); //$NON-NLS-1$
                out.close();
                channel.disconnect();
            }
            else {
                fis = new FileInputStream(f);
                logger.debug("Uploading file to "+remoteFolder+"/"+f.getName()); //$NON-NLS-1$  //$NON-NLS-2$
                // Unlike the SCP branch, this path joins remoteFolder with "/" and uses the local
                // file name, not the map key. Without a folder the name is relative to the login
                // directory.
                sftpch.put(fis, (StringTools.isEmpty(remoteFolder) ? "" : remoteFolder+"/")+f.getName()); //$NON-NLS-1$ //$NON-NLS-2$
                fis.close();
            }
        }

        //disconnecting session
        logger.info("Closing SSH session."); //$NON-NLS-1$
        // Cleanup failures are logged only at debug level, so the upload still ends normally.
        if(sftpch!=null) {
            try{ sftpch.disconnect(); }catch(Exception e){logger.debug(e);}
        }
        try{ session.disconnect(); }catch(Exception e){logger.debug(e);}
    }

    /**
     * JSch callbacks. Host-key questions are answered no and no passphrase is given. passwd is
     * never assigned in this class, so getPassword returns null; the password comes from
     * session.setPassword.
     */
    class LocalUInfo implements UserInfo {
        String passwd;
        public String getPassword(){
            if(passwordless)
                return null;
            return passwd;
        }

        public boolean promptYesNo(String str){
            return false;
        }
        public String getPassphrase(){
            return null;
        }
        public boolean promptPassphrase(String message){
            return true;
        }
        public boolean promptPassword(String message){
            if(passwordless)
                return false;
            return true;
        }
        public void showMessage(String message){
        }
    }


    /**
     * Quotes a path for the remote shell: it's becomes 'it'\''s'.
     */
    private static String quote(String path) {
        return "'" + path.replace("'", "'\\''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Reads one status byte: 0 means ok, -1 end of stream, 1 error, 2 fatal error. For 1 and 2,
     * the message up to the newline or the end of stream is logged. The byte is returned
     * unchanged.
     */
    int checkAck(InputStream in) throws IOException {
        int b=in.read();
        // b may be 0 for success,
        //          1 for error,
        //          2 for fatal error,
        //          -1
        if(b==0) return b;
        if(b==-1) return b;

        if(b==1 || b==2){
            StringBuffer sb=new StringBuffer();
            int c;
            do {
        c=in.read();
        sb.append((char)c);
            }
            while(c!='\n' && c!=-1);
            if(b==1){ // error
                logger.error(sb.toString());
            }
            if(b==2){ // fatal error
                logger.error(sb.toString());
            }
        }
        return b;
    }
}
