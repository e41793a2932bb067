/*
 * Polls an inbox directory on one scheduled thread, first after one second and then every ten
 * seconds. Each file is read as text, parsed into a task execution request, handed to the
 * scheduler's commander, and then deleted. The constructor creates the checker and schedules it,
 * and shutdown stops the executor. Because the pool has a single thread, polls never overlap.
 */
package com.lorvitec.scheduler.fsmonitor;

import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.messaging.message.MessageUtils;
import com.lorvitec.cpit.messaging.queues.UnsupportedMessageTypeException;
import com.lorvitec.scheduler.SchedulerException;
import com.lorvitec.scheduler.SchedulerInterface;
import com.lorvitec.scheduler.data.InboxTaskExecReq;
import com.lorvitec.scheduler.data.ShutdownHook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class scheduled at a given interval to check the inbox directory for 
 * TaskExecReq that are to be executed. 
 *
 */
public class TaskExecReqFSInboxMonitor  implements ShutdownHook{

	private static final long SCHEDULING_PERIOD = 10000L; //[ms]
	
    private Logger log;
	private ScheduledExecutorService _fsCheckExecutor = Executors.newScheduledThreadPool(1);
	
	public TaskExecReqFSInboxMonitor(SchedulerInterface sch, Logger logger) throws Exception
    {
    	this.log = logger;
    	
    	FSCheckerThread sche = new FSCheckerThread(sch, logger);
    	_fsCheckExecutor.scheduleAtFixedRate(sche, 1000, SCHEDULING_PERIOD, TimeUnit.MILLISECONDS);
    }


	@Override
	public void shutdown() {
		try
        {
			if (_fsCheckExecutor != null){
				// shutdownNow interrupts a poll in progress and cancels all future runs.
				_fsCheckExecutor.shutdownNow();
			}
        }
        catch (Exception e)
        {
            log.debug(e);
        }		
	}

	private class FSCheckerThread implements Runnable
	{
		/**
		 * Relative path, so it is resolved against the process working directory.
		 */
		private static final String TASK_EXEC_REQ_INBOX_DIRECTORY = "../task_exec_req_inbox/"; //relative to the working directory
		
		private SchedulerInterface scheduler;
		private Logger logger;
		
		private boolean disabled = false;
		
		public FSCheckerThread(SchedulerInterface sch, Logger log)
		{
			this.scheduler 		= sch;
			this.logger 		= log;
			
			try{
				//be sure the task_exec_req_inbox exists
				File pollDir = new File(TASK_EXEC_REQ_INBOX_DIRECTORY);
				if (!pollDir.exists()){
					pollDir.mkdirs();
				}
			} catch (Exception e){
				logger.error(e,"Error craeting inbox direcory. Disabling poll.");
				// Set only when directory creation throws; run then skips every poll.
				this.disabled = true; //do not start at all polling
			}
		}
		
		@Override
		public void run() {
				if (logger.isDebugEnabled())
				{
					logger.debug("[FSCheckerThread]>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				}
				
				if (!disabled && scheduler != null){
					// Exceptions are caught here because an exception escaping a
					// scheduleAtFixedRate task would cancel all later runs.
					try{
						//1) Read a directories content.
						pollForInboxFiles(new File(TASK_EXEC_REQ_INBOX_DIRECTORY));												 						
					} catch (Exception e){
						logger.error(e,"Error executing FSCheckerThread. Bad input file.");
					}
				}
				
		}

		/**
		 * Scan directory for all spooled files not in done/bad status.
		 * for each file read it into a string, get the entity out of it and process it.
		 * Every processed file is then deleted.
		 */
		private void pollForInboxFiles(File directory)  {
			
			// If the directory cannot be listed this is null, and the loop's exception ends up in
			// run's catch block.
			File[] currentlyPresentFiles = directory.listFiles();
			for (File inbox : currentlyPresentFiles){
				/*
				 * Read request from inbox folder
				 */
				try {
					// Files ending in .done or .bad are deleted without being parsed.
					if (inbox.getName().endsWith(".done") || inbox.getName().endsWith(".bad")){
						inbox.delete();
						continue;
					}
					
					String inputfile = null; 
					//just to be safe
					if (inbox.length()<1e7){
						BufferedReader fileReadr = null;
						try{
							fileReadr = new BufferedReader(new FileReader(inbox));
							inputfile = loadFileToString(fileReadr);
						} finally {
							try{
								if (fileReadr != null){
									fileReadr.close();
								}
							}catch(Exception inerEx){
								logger.error(inerEx,"Error releasing file channel for task exec req inbox.");
							}
						}
					} else {
						logger.warn("[TaskExecReqInbox] file " + inbox.getAbsolutePath() + " is too big! Not a valid inbox file. Deleting it.");
					}
					
					//Parse the request, falling back to the plain text format.
					InboxTaskExecReq i = null;
					try{
						// The structured message format is tried first;
						// UnsupportedMessageTypeException triggers the plain text parser.
						i = (InboxTaskExecReq)MessageUtils.readMessageFromReceived(inputfile,true);
					} catch (UnsupportedMessageTypeException e) {
						logger.debug("++++ other format.... " + inputfile);
						i = InboxTaskExecReq.buildFromTextFormat(inputfile);
						logger.debug("++++ other format.... " + i);
					}
						
					inputfile = null;  //just to be sure.
									
					// A request needs both a task id and a request type; anything else is logged
					// and dropped, and the file is still deleted.
					if (i != null && i.getTaskid() != null && i.getReqtype() != null){
						try
						{
							scheduler.getCommander().insertTaskExecReq(i.convertToTaskExecReq());
						}
						catch (SchedulerException e)
						{
							logger.error(e,"Error requesting task execution coming from inbox folder");
						}
					} else {
						logger.warn("Received malformed request. Skip it.");
					}
					
					// Processing finished: remove the inbox file.
					inbox.delete();
				} catch (FileNotFoundException e) {
					// On these exceptions the delete is skipped, so the file remains and is tried
					// again on the next poll.
					logger.error(e,"Specificed inbox file is not existing");
				} catch (IOException e) {
					logger.error(e,"IOException os specified file");
				}
			}
		}
		
		
		/**
		 * Joins the lines with "\n" and adds no trailing newline, so a file containing "a\r\nb\n"
		 * yields "a\nb". The reader is closed here as well as by the caller; closing it a second
		 * time has no effect.
		 */
		private String loadFileToString(BufferedReader freader) throws FileNotFoundException, IOException{		
		    StringBuilder retstr = new StringBuilder();
		    try {
		        String line;
		        int i=0;
		        while((line = freader.readLine()) != null) {
		            if (i>0)
		            {
		                retstr.append("\n");
		            }
		            retstr.append(line);
		            i++;
		        }
		    } finally {
		        freader.close();
		    }
		    return retstr.toString();
		}
	}
}
