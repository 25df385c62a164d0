/*
 * Serves file actions for JavaScript inside one app folder: reporting free space, listing,
 * downloading over HTTP, reading as text or base64, saving text and deleting. execute hands each
 * call to a fresh instance. That instance resolves the folder from the first argument, or from the
 * last segment of the package name, on external storage when it is mounted and in the app's
 * internal files directory otherwise. Slower actions then run on a new thread through a Runnable
 * that reads the per-call fields and answers through the stored callback. Each file name is joined
 * to the folder and passed through checkedFile, which rejects paths that resolve outside it.
 */
package com.renvovia.plugins.files;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jalvarex.util.HTTPUtil;

public class FilePlugin extends CordovaPlugin {
    public static final int            REQUEST_CODE = 195543262;

    /*
    sdcard : true --> in external memory
           false --> in internal memory
    free   : remaining of memory in bytes.  
    */
    private static final String ACTION_INFO = "info" ;

    /*
    folder name : the first argument, or else derived from the package name.
    success     : files (an array) in the folder name.
    */
    private static final String ACTION_LIST_FILES = "list_files" ;

    /*
    file name : file name only
    file path : full url
    success   : name of the file that has been saved of Error message if has 
    */
    private static final String ACTION_SAVE_HTTP = "save_http" ;
    
    /*
    file name : file name only
    success   : the base 64 string data of the file of Error message if has 
    */
    private static final String ACTION_READ_BASE64 = "read_base64" ;
    /*
   file name : file name only
   success   : the string data of the file of Error message if has 
   */
    private static final String ACTION_READ_TEXT = "read_text" ;

    /*
    file name : file name only
    file data : string data 
    success   : the name of the file that has been saved of Error message if has 
    */
    private static final String ACTION_SAVE_LOCAL = "save_local" ;


    /*
    file name : file name only
    */
    private static final String ACTION_DELETE = "delete" ;
    
    public String callback;
    public CallbackContext callbackContext;

    private String pakage_name;
    private Boolean isSDPresent;
    /**
     * The folder every action works in; execute sets it before any task starts, and the Runnables
     * and checkedFile read it.
     */
    private String path;
    
    /**
     * These fields carry arguments to the worker Runnables. Each call sets them in its own
     * instance (see forOneCall), so a second call can't overwrite them.
     */
    private String fileName;
    private String fileURL;
    private String dataToSave;
    
    
    /**
     * Chooses readTask's output: true encodes the file bytes as base64, false returns them as a
     * string. Each of the two read actions sets it before starting its thread.
     */
    private boolean retrive_base64 = true;    

    /** True in the instance that execute makes to carry one call's fields and callback. */
    private boolean forOneCall;

    @Override
    public boolean execute( String action,  JSONArray args, CallbackContext callbackContext ) {
        // The instance Cordova calls only clones itself. The clone gets the cordova reference and
        // forOneCall, so the recursive call skips this branch. Its Runnable fields are created
        // with the clone, so they read the clone's fields.
        if (!forOneCall) {
            FilePlugin call = new FilePlugin();
            call.forOneCall = true;
            call.cordova = this.cordova;
            return call.execute(action, args, callbackContext);
        }

        this.callbackContext = callbackContext;
        pakage_name = this.cordova.getActivity().getApplicationContext().getPackageName();
        // The default folder name is the text after the last dot of the package name, e.g.
        // com.example.shop gives shop; with no dot, lastIndexOf is -1 and the whole name is used.
        int index = pakage_name.lastIndexOf(".");
        String appName = pakage_name.substring(index+1, pakage_name.length());
        // A first argument, when present, replaces that default; getString throws when there is
        // none, and the exception is ignored so the default stays.
        try{
            appName = args.getString(0);
        }catch(Exception e){}
        
        // External storage counts as present only in the MEDIA_MOUNTED state; any other state,
        // such as read-only or removed, uses internal storage.
        isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if(isSDPresent){
           path = Environment.getExternalStorageDirectory()+"/"+appName+"/files";
           File folder = new File(path);
           try {
               String root = Environment.getExternalStorageDirectory().getCanonicalPath();
               // Comparing canonical paths stops a folder name such as ../x from resolving outside
               // external storage. The separator suffix also rejects the root itself and any
               // sibling that only shares the root's prefix.
               if (!folder.getCanonicalPath().startsWith(root + File.separator)) {
                   this.callbackContext.error("Invalid folder name");
                   return true;
               }
           } catch (IOException e) {
               this.callbackContext.error( e.getMessage());
               return true;
           }
           if (!folder.exists()) {
        	   // mkdirs creates the whole chain, the app folder and files below it, in one call.
        	   folder.mkdirs();
           }
        }
        else{
            // The internal path is built from the package name, so appName plays no part here.
            path = "/data/data/"+pakage_name+"/files";
            FileOutputStream sw;
            try {
                // Opening and closing a private file named temp makes the system create the app's
                // files directory, so later tasks find path existing.
                sw = this.cordova.getActivity().openFileOutput("temp", Context.MODE_PRIVATE);
                sw.close();
            } catch (Exception e) {
                this.callbackContext.error( e.getMessage());
            }
        }
        
        // info answers on the calling thread. Every other known action starts a worker thread and
        // returns true at once, with the result arriving later through callbackContext.
        if(action.equals(ACTION_INFO)){
            /*
                json object :
                    sdcard : this.isSDPresent
                    free   : total free areas in bytes of either sd card or internal memory of device
            */
            getInfo();
        }
        else if(action.equals(ACTION_LIST_FILES)){
            new Thread(listTask).start();
        }
        else if(action.equals(ACTION_SAVE_HTTP)){
            try {
                // Argument 0 is the folder name, so the file name is argument 1 and the URL
                // argument 2; a missing argument throws and is reported as an error without
                // starting a thread.
                fileName = args.getString(1);
                fileURL = args.getString(2);
                new Thread(saveRemoteTask).start();
            } catch (Exception e) {
                this.callbackContext.error( e.getMessage());
            }
        }
        else if(action.equals(ACTION_READ_BASE64)){
            try {
                fileName = args.getString(1);
                retrive_base64 = true;
                new Thread(readTask).start();
            } catch (Exception e) {
                this.callbackContext.error( e.getMessage());
            }
        }
        else if(action.equals(ACTION_READ_TEXT)){
            try {
                fileName  = args.getString(1);
                retrive_base64 = false;
                new Thread(readTask).start();
            } catch (Exception e) {
                this.callbackContext.error( e.getMessage());
            }
        }
        else if(action.equals(ACTION_SAVE_LOCAL)){
            try {
                fileName = args.getString(1);
                dataToSave = args.getString(2);
                new Thread(saveLocalTask).start();
            } catch (Exception e) {
                this.callbackContext.error( e.getMessage());
            }
        }
        else if(action.equals(ACTION_DELETE)){
            try {
                fileName  = args.getString(1);
                new Thread(deleteTask).start();
            } catch (Exception e) {
                this.callbackContext.error( e.getMessage());
            }
        }
        else{
            return false;
        }
        return true;
    }
    
    /**
     * Resolves filePath with getCanonicalPath, which follows .. and symbolic links, and throws
     * unless the result lies strictly below path. E.g. with path /sd/app/files, the name ../secret
     * becomes /sd/app/secret and is rejected.
     */
    private File checkedFile(String filePath) throws IOException {
        String base = new File(path).getCanonicalPath();
        File file = new File(filePath);
        if (!file.getCanonicalPath().startsWith(base + File.separator)) {
            throw new IOException("Invalid file name");
        }
        return file;
    }

    private void getInfo(){
        StatFs statFs;
        long free = 0;
        try {
            statFs = new StatFs(path);
            // Cast to long before multiplying: 1,000,000 free blocks of 4096 bytes are
            // 4,096,000,000 bytes, beyond int range. The value is sent back as a string.
            free = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
            JSONObject obj = new JSONObject();
            obj.put("sdcard", isSDPresent);
            obj.put("free", ""+free);
            this.callbackContext.success(obj);
        } catch (Exception e) {
            this.callbackContext.error( e.getMessage());
        }
        
    }

    private Runnable listTask =  new Runnable() {
        @Override
        public void run() {
            try{
                JSONArray files = new JSONArray();
                File appFolder = new File(path);
                // listFiles returns null when path is not a readable directory; the loop then
                // throws and the catch reports it as an error. Only names are returned, subfolders
                // included.
                File[] list = appFolder.listFiles(); 
                for(int loop = 0; loop < list.length; loop++)   
                {
                   files.put(list[loop].getName());
                }
                callbackContext.success(files);
            }catch(Exception ex){
                callbackContext.error( ex.getMessage());
            }
        }
    };
    
    private Runnable saveRemoteTask =  new Runnable() {
        @Override
        public void run() {
            try{
                // fileName is rewritten to the full path, and that full path is what success
                // returns.
                fileName = path+"/"+fileName;
                File localFile = checkedFile(fileName);
                // An existing file is kept as is and its name returned without downloading, so
                // repeated calls for the same name act as a cache.
                if(!localFile.exists()){
                    OutputStream localOutputStream = new FileOutputStream(new File(fileName));
                    InputStream remoteInputStream = null;
                    try {
                        remoteInputStream = HTTPUtil.getHTTPUtil().openHttpConnection(fileURL);
                        byte[] buffer = new byte[1024];
                        int bytesRead = remoteInputStream.read(buffer);
                        // read returns -1 at end of stream, which ends the loop; a read of zero
                        // bytes would also end it.
                        while (bytesRead > 0) {
                            localOutputStream.write(buffer, 0, bytesRead);
                            bytesRead = remoteInputStream.read(buffer);
                        }
                    } catch (Exception e) {
                        // A failed download leaves no partial file, so the next call fetches it again.
                        localOutputStream.close();
                        localFile.delete();
                        throw e;
                    } finally {
                        if (remoteInputStream != null) {
                            remoteInputStream.close();
                        }
                    }
                    // Flush and close run only after a complete download; the failure path closes
                    // and deletes in the catch above.
                    localOutputStream.flush();
                    localOutputStream.close();
                }
                callbackContext.success(fileName);
            }catch(Exception ex){
                callbackContext.error( ex.getMessage());
            }
        }
    };
    
    private Runnable readTask =  new Runnable() {
        @Override
        public void run() {
            try{
                fileName = path+"/"+fileName;
                File localFile = checkedFile(fileName);
                // The whole file is held in memory before any encoding, so memory use grows with
                // file size.
                ByteArrayOutputStream localOutputStream = new ByteArrayOutputStream();
                InputStream localInputStream = new FileInputStream(localFile);
                
                byte[] buffer = new byte[1024];
                try {
                    int bytesRead = localInputStream.read(buffer);
                    while (bytesRead > 0) {
                        localOutputStream.write(buffer, 0, bytesRead);
                        bytesRead = localInputStream.read(buffer);
                    }
                } finally {
                    localInputStream.close();
                }
                localOutputStream.flush();
                buffer = localOutputStream.toByteArray();
                if(retrive_base64){
                    // Base64.DEFAULT inserts line breaks into long output.
                    buffer = Base64.encode(buffer,Base64.DEFAULT);
                }
                // new String decodes with the platform default charset, both for base64 text and
                // for raw file bytes in text mode.
                String fileData = new String(buffer);
                callbackContext.success(fileData );
            }catch(Exception ex){
                callbackContext.error( ex.getMessage());
            }
        }
    };

    private Runnable saveLocalTask =  new Runnable() {
        @Override
        public void run() {
            try{
                fileName = path+"/"+fileName;
                File localFile = checkedFile(fileName);
                // Deleting an existing file first means the saved data always replaces it
                // entirely.
                if(localFile.exists()){
                	localFile.delete();
                }
                OutputStream localOutputStream = new FileOutputStream(new File(fileName));
                try {
                    // getBytes encodes with the platform default charset.
                    localOutputStream.write(dataToSave.getBytes());
                    localOutputStream.flush();
                } finally {
                    localOutputStream.close();
                }
                callbackContext.success(fileName);
            }catch(Exception ex){
                callbackContext.error( ex.getMessage());
            }
        }
    };

    private Runnable deleteTask =  new Runnable() {
        @Override
        public void run() {
            try{
                fileName  = path+"/"+fileName ;
                File localFile = checkedFile(fileName );
                // A missing file is not an error: success still returns the full path.
                if(localFile.exists()){
                	localFile.delete();
                }
                callbackContext.success(fileName );
            }catch(Exception ex){
                callbackContext.error( ex.getMessage());
            }
        }
    };	
}
