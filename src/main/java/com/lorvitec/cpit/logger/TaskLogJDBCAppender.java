/*
 * Writes task log events to the database as parameter rows and copies files named in output events
 * to a storage directory. appendImpl picks a path by level. Task start and stop events get a new
 * sequence number, placed first in the row, and then either open a task run or trigger
 * post-processing of that task's logs. Any other event is stored without a sequence, and only when
 * it carries a task id and a non-empty formatted message. getQueryParameters builds every row in
 * one fixed column order.
 */
package com.lorvitec.cpit.logger;

import com.lorvitec.cpit.querymanager.QueryParameters;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.scheduler.util.SchedulerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * JDBCAppender simply flushes log messages to the database. TaskLogJDBCAppender extends
 * this appender in order to handle task logs
 */
public class TaskLogJDBCAppender extends JDBCAppender {
	private static final Pattern FILE_PATTERN = Pattern.compile("\\[file://(.*)\\]");
	
	/**
	 * This methods return QueryParameter object to be used in the append insert_query
	 */
	private QueryParameters getQueryParameters(LoggingEvent logEvent){
		return getQueryParameters(null, logEvent);
	}
	
	/**
	 * The row order is [sqn], taskid, timestamp, level name, message, then error code or null.
	 * Returns null when the event has no task id or the layout yields an empty message, so nothing
	 * is stored.
	 */
	private QueryParameters getQueryParameters(BigDecimal sqn, LoggingEvent logEvent){
		Object taskid;
		Object errorCode;
        
		taskid = Logger.getSubComponent(logEvent, "taskid");

		if(taskid==null)
		    return null;
        
		QueryParameters param = new QueryParameters();
		  
		if(sqn != null)
		    param.add(sqn);
        
		param.add(taskid);
		param.add(new Date(logEvent.timeStamp));
		param.add(logEvent.getLevel().toString());
		Layout layout = getLayout();
		String msg = layout.format(logEvent);
		if (msg==null || msg.length()==0) return null;
        
		// Control characters 0x01–0x09 and 0x0E–0x1F become spaces, while line feed, vertical tab,
		// form feed and carriage return (0x0A–0x0D) are kept.
		msg = msg.replaceAll("[\\x01-\\x09\\x0E-\\x1F]", " " );
		
		// A 4500-char message keeps its first 3997 chars plus "...", so the result is exactly
		// 4000.
		if ( msg.length() > 4000 ) {
			msg = msg.substring(0, 4000 -"...".length()) + "...";
		}
		
		param.add(msg);
		errorCode = logEvent.getMDC("ERROR_CODE");
		// A blank ERROR_CODE still fills its column, with null, so the parameter count stays the
		// same.
		if(errorCode != null && !StringTools.isEmpty((String)errorCode))
			param.add(errorCode);
		else 
			param.add(null);
		
		return param;
	}
    
	private void copyFile(String srcS, String dstS) throws IOException{
        File src = new File(srcS);
        File dst = new File(dstS);
        // Both streams close even if a read or write fails, and an existing destination file is
        // overwritten.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024*2];
            int len;

            while ((len = in.read(buf)) > 0){
              out.write(buf, 0, len);
            }
        }
	}
    
	void appendImpl(LoggingEvent event) throws Exception {
		QueryParameters qp;
        
		SchedulerUtils logWriter = SchedulerUtils.getInstance();
        
		Layout layout = getLayout();
		String msg = layout.format(event);
		//Task log and task start levels -> SQN + Task Logs
		if(event.getLevel() instanceof XLevel 
           && (event.getLevel().toInt() == XLevel.STOP_INT 
               || event.getLevel().toInt() == XLevel.START_INT)){
			// The same sequence goes into the log row and into the run bookkeeping below, which
			// links them.
			BigDecimal logid = logWriter.getTaskLogNewSequence();
			qp = getQueryParameters(logid, event);
			logWriter.storeMessageWithSequence(qp);
            
			if(event.getLevel().toInt() == XLevel.STOP_INT){
				logWriter.postProcessTaskLogs(Long.parseLong(Logger.getSubComponent(event, "taskid")), logid);
			}
            else if (event.getLevel().toInt() == XLevel.START_INT) {
                logWriter.insertNewTaskRun(Logger.getSubComponent(event, "taskid"), new Date(event.timeStamp), logid, "RUNNING", event.getMDC("taskexecreqid"));
            
            }
		}else{
			//Normal Log -> Task Logs without SQN
			qp = getQueryParameters(event);
            
			if(qp != null){
				logWriter.storeMessage(qp);
			}
		}
		//Level to handle files. The file gets copied to the storage path
		if(event.getLevel() instanceof XLevel && event.getLevel().toInt() == XLevel.OUTPUT_INT){
			Matcher matcher = FILE_PATTERN.matcher(msg);
			if(matcher.find()){
				String fname = matcher.group(1);
				File oldFile = new File(fname);  
				// storagePath is joined without a separator, so it must end with one. Only the
				// file's name is kept, so files with the same name overwrite each other.
				copyFile(fname, storagePath + oldFile.getName());
			}
		}
	}
}
