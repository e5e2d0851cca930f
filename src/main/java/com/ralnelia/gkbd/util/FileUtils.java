/*
 * Path-string helpers for checking and creating files and directories. ensureDirectory tries
 * mkdir; if that fails it recursively creates the parents up the path. It stops at the app's files
 * directory or the external storage root, which it treats as not creatable. existsOrCreateFile and
 * ensureParentDirectory build on it, and failures come back as false.
 */
package com.ralnelia.gkbd.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {

    public static String getFilesDirPath(Context context){
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getExternalStoragePath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * An existing path counts as success whether it is a file or a directory. Example: to create
     * /a/b/c when only /a exists, mkdir on c fails, the recursion creates /a/b, and then c is
     * made.
     */
    public static boolean ensureDirectory(Context cx, String path, boolean create){
        File file = new File(path);
        if(file.exists()){
            return true;
        }
        if(!create){
            return false;
        }

        try{
            if(file.mkdir()){
                return true;
            }
        }catch(Exception e){
            return false;
        }

        int i=path.lastIndexOf(File.separator);
        if(i<=0){
            return false;
        }

        String parentPath = path.substring(0,i);
        // When the parent is one of these roots, the method returns false instead of trying to
        // create it.
        if(parentPath.equals(getFilesDirPath(cx))){
            return false;
        }
        if(parentPath.equals(getExternalStoragePath())){
            return false;
        }

        boolean ok = ensureDirectory(cx,parentPath,true);
        if(ok){
            if(file.mkdir()){
                return true;
            }
        }
        return false;
    }

    public static boolean ensureParentDirectory(Context cx, String path){
        File parentFile;
        parentFile = new File(path).getParentFile();
        String parent = parentFile.getAbsolutePath();
        if(!ensureDirectory(cx,parent,true)){
            return false;
        }
        return true;
    }

    public static boolean fileExists(Context cx, String path){
        return existsOrCreateFile(cx,path,false);
    }

    public static boolean existsOrCreateFile(Context cx, String path, boolean create){
        File file = new File(path);
        boolean exists = file.exists();
        if(exists){
            return true;
        }
        if(!create){
            return false;
        }

        if(!ensureDirectory(cx,file.getParentFile().getAbsolutePath(),true)){
            return false;
        }
        boolean ok= false;
        try{
            ok = file.createNewFile();
        }catch(Exception e){
            // silently ignored
        }
        return ok;
    }

    /**
     * Returns true when the path no longer exists after the attempt, including when it never
     * existed. The exists check decides the result, not the return value of delete.
     */
    public static boolean deleteFile(Context cx, String path){
        try{
            File file = new File(path);
            if(file.exists()){
                file.delete();
            }
            return !file.exists();
        }catch(Exception e){
            return false;
        }
    }
}
