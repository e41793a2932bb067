/*
 * A scheduler task used for testing. It sleeps through five cycles, logging its properties each
 * time, and then, depending on which keys its properties contain, logs a fake error or warning,
 * throws a NullPointerException or exhausts the heap. doExecution decides whether a thrown
 * exception propagates, using a flag that only innserExecution sets.
 */
package com.lorvitec.scheduler.task;

import java.util.HashMap;

public class TesterTask extends AbstractTask{
    private String propsOut;
    private boolean catchInterruptedException = false;
    
    public TesterTask() {
        super();
    }
    
    public void innserExecution() throws InterruptedException{
        logger.info("Task: "+taskid+" - Srcid: "+srcid+" - task pset id: "+taskpsetid+" - taskexecreq: "+taskexecreqid);
        
        // If catchInterruptedException = true the execution stop may be catched
        int wait = 1000;
        // With "catch.interrupted" each of the five sleeps lasts 60000 ms, so the cycles take five
        // minutes instead of five seconds. This leaves time to stop the run while it sleeps.
        if(props.containsKey("catch.interrupted")){
            catchInterruptedException = true;
            wait = 60000;
        }
        
        for(int i=0;i<5;i++){
            Thread.sleep(wait);
            if (props!=null)
                propsOut = props.toString();
            else
                propsOut = "Null Props";
            
            logger.info(propsOut + " -> Cycle "+i);
        }
        
        if(props.containsKey("error")){
            logger.error("Generating fake error log...");
        }
        
        if(props.containsKey("warning")){
            logger.warn("Generating fake warning log...");
        }
        
        if (props.containsKey("nullpointer")){
            logger.warn("Generating fake null pointer...");
            // Dereferencing null here makes the run end with a NullPointerException.
            String t = null;
            t = t.toLowerCase();
        }
        
        if(props.containsKey("generate.oom")) {
            logger.warn("Generating a disruptive OUT OF MEMORY...");
            HashMap<String, String> oomap = new HashMap<String, String>();
            oomap.put("aaa0", "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
            // The loop has no exit. Each entry is the previous value plus the seed, so entry i is
            // i+1 seeds long and memory use grows quadratically until an OutOfMemoryError ends it.
            for(long i=1; ;i++) {
                oomap.put("aaa" + i, oomap.get("aaa" + (i-1)) + oomap.get("aaa0"));
            }
        }
    }
    
    @Override
    public void doRecovery() throws Exception{
        // That is 300 seconds, which is slept as 300000 ms.
        int sec = 5*60;
        logger.info("Entering in recovery mode for "+sec+"sec");
        Thread.sleep(sec*1000);
        logger.info("Exiting recovery mode");
    }

    @Override
    public void doExecution() throws Exception {
        try{
            innserExecution();
        }catch (Exception e) {
            // When "catch.interrupted" was seen, any Exception, not only an interrupt, delays the
            // return by five minutes. Otherwise the exception is rethrown, so the run ends as
            // failed or killed.
            if(catchInterruptedException){
                logger.warn("Identified interrupted exception. Delay exit for 5min");
                try{
                    Thread.sleep(5*60*1000); // Wait for 5min
                }catch (Exception e1) {
                }
            } else {
                throw e;
            }
        }
    }
}
