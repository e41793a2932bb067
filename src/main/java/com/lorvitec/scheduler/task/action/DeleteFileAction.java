/*
 * Deletes a configured set of file-system paths as a scheduler action: loadAction splits the
 * delete.files property on semicolons into a list, and executeAction walks that list, deleting
 * each path and, when it is a directory, the directory itself. loadAction must run first, since
 * executeAction only sees what it collected.
 */
package com.lorvitec.scheduler.task.action;

import com.lorvitec.cpit.util.io.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class DeleteFileAction extends Action {
	
	
	public static final String DELETE_FILES = "delete.files";
	
	private ArrayList<String> filesToDelete = new ArrayList();
	
	public void doKill() {
	}

	/**
	 * Execute task run
	 */
	public void executeAction() throws Exception {
		
		logger.info("Delete Action");
		
		Iterator<String> it = filesToDelete.iterator();
		
		while(it.hasNext()){
			
			String filePath = it.next();
			
			logger.info("Deleting "+filePath);
			
			FileTools.delete(logger, filePath, null, true, true, false);
			
			// in case of a folder, delete also the folder
			
			File folder = new File(filePath);			
			// Checked after the first delete call, so a path that is still a directory is also
			// removed with the two-argument delete.
			if(folder.isDirectory())FileTools.delete(logger, folder);
		}
	}

	/**
	 * Loads task, configuring itself
	 */
	public void loadAction() throws Exception {
		
		String value = properties.getProperty(DELETE_FILES);
		
		if (value!=null){
			
			// Empty values between separators are kept as entries; "C:/a;;C:/b" yields three
			// entries, the middle one empty.
			String[]names = value.split(";");
			
			for (int i=0;i<names.length;i++){
				if (names[i]!=null){
					filesToDelete.add(names[i]);
				}
			}
		}
	}
	
	public static void main(String[] args)throws Exception{
		
		DeleteFileAction d = new DeleteFileAction();
		
		Properties props = new Properties();
		
		props.setProperty(DeleteFileAction.DELETE_FILES, "C:/rrrr;C:/ttOO");
		
		d.setConfiguration(props);
		
		d.loadAction();
		
		d.executeAction();
		
	}


}
