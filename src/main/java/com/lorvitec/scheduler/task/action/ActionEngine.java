/*
 * Builds and drives one configured action at a pre or post position of a task. configure must run
 * first: it picks the action from the task properties and wires it up. load and execute then
 * forward to the action only if configuration succeeded, and kill forwards whenever an action
 * exists.
 */
package com.lorvitec.scheduler.task.action;

import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.util.PropertiesTools;

import java.util.Properties;
import java.util.Timer;

public class ActionEngine {

    public static final String POSITION_PRE = "pre.";
    public static final String POSITION_POST = "post.";

    public static final String ACTION_NUMBER = "action.number";
    public static final String ACTION_TYPE = "action.type";

    private Action actionConfigured;
    private boolean executeAction = true;
    private Properties props;

    private String position; //pre-post
    private Logger logger;
    private Timer timer;

    /**
     *
     * @param timer
     * @param position Pre/post
     * @param logger
     */
    public ActionEngine(Timer timer,String position, Logger logger) {
        super();
        this.timer = timer;
        this.logger = logger;
        this.position=position;
    }

    public void configure(Properties properties, int index) throws Exception {
        if (properties != null) {
            // With position "pre." and index 2 the prefix is "pre.2.", so a key
            // "pre.2.action.type" is read back as "action.type".
            props = PropertiesTools.removePrefix(properties, position + index + ".");
            logger.debug("Removing prefix: " + position + index + ".");

            if (props.containsKey(ACTION_TYPE)) {
                actionConfigured = ActionFactory.getAction(props.getProperty(ACTION_TYPE));
                actionConfigured.setConfiguration(props);
                // The action receives both its prefix-stripped settings and the unstripped task
                // properties.
                actionConfigured.setTaskProperties(properties);
                actionConfigured.setLogger(logger);
                actionConfigured.setTimer(timer);
            } else {
                // A missing type or missing properties leave executeAction false, so load and
                // execute become no-ops rather than failing.
                executeAction = false;
                logger.error("[Action] Action type is null: no action will be executed.");
            }
        } else {
            executeAction = false;
            logger.error("[Action] Properties are null: no action will be executed.");
        }
    }

    public void load() throws Exception {
        if (executeAction) {
            actionConfigured.loadAction();
        }

    }

    public void execute() throws Exception {
        if (executeAction) {
            actionConfigured.executeAction();
        }

    }
    
    public void kill(){
        // The null check covers the case where configure created no action.
        if (actionConfigured!=null){
            actionConfigured.doKill();
        }
    }

}
