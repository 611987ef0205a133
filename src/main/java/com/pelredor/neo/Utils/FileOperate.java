/*
 * Reads, writes, counts and clears image files in pelredor/pelredor_images on external storage,
 * and builds paths there and in pelredor/pelredor_downloads. Every method checks first that
 * storage is mounted and otherwise returns null, false or an empty string, or shows a toast. The
 * writers and path builders create the folders as needed. writePicToSDcard saves a PNG and asks
 * MediaScannerWrapper to index it, and clearImgCache broadcasts a scan request for each entry it
 * removes so the media index follows the changes.
 */
package com.pelredor.neo.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.pelredor.neo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import com.pelredor.neo.Utils.MLog;

public class FileOperate {
	
	private static final String TAG = "FileOperate";

	/**
	 * Returns null when external storage is not mounted or the file is absent under
	 * pelredor/pelredor_images.
	 */
	public static Bitmap readPicFromSDcard(String fileName) throws IOException{
		//1)判断sdcard是否存在，判断读取fileName是否存在
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {   
			String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			 File newFile = new File(SDPath+"/pelredor/pelredor_images"+File.separatorChar+fileName); 
			 if(newFile.exists()){
				// decodeFile returns null when the file exists but cannot be decoded as an image.
				return BitmapFactory.decodeFile(newFile.getAbsolutePath());
			 }
		}		
		return null;
	}
	
	/**
	 * @param bitmap	要存储的图片 
	 * @return	是否存储成功
	 */
	public static boolean writePicToSDcard(String fileName,Bitmap bitmap) throws IOException{
		//1)判断sdcard是否存在
		if(bitmap==null){
			MLog.i(FileOperate.TAG,"writePicToSDcard bitmap is null!");
			return false;
		}
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {   
			String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			 // mkdir creates one level only, so pelredor must exist before pelredor_images is made
			 // below it.
			 File  appDir = new File(SDPath+"/pelredor"); 
			 if(!appDir.exists())
				 appDir.mkdir();
			 File  subDir = new File(SDPath+"/pelredor/pelredor_images"); 
			 if(!subDir.exists())
				 subDir.mkdir();
			 File newFile = new File(subDir.getAbsolutePath()+File.separatorChar+fileName); 
			 MLog.i(FileOperate.TAG,"fileName="+newFile.getAbsolutePath());
			
			// A file that already has this name counts as saved and is not overwritten, so a
			// changed bitmap under an old name is never written.
			if(!newFile.exists()){
				boolean flag = newFile.createNewFile();		
				MLog.i(FileOperate.TAG,"writePicToSDcard new File Createding Result "+flag);
				FileOutputStream outPut = new FileOutputStream(newFile);
				// PNG is lossless, so the quality value 100 has no effect on the output.
				if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, outPut)){
					outPut.flush();
					outPut.close();	
					MLog.i(FileOperate.TAG,"writePicToSDcard bitmap.compress Success!");
					//2）通知android多媒体扫描sdcard中的多媒体文件
					MediaScannerWrapper.getInstance().setWrapper(newFile.getAbsolutePath(), "image/*");
					MediaScannerWrapper.getInstance().scan();
					return true;
				}else{
					// The stream is closed on the failure path too, but the empty file created
					// above stays on disk.
					outPut.close();
					MLog.i("writePicToSDcard","bitmap.compress Failed!");
					return false;
				}
			}else {
				return true;
			}						
		}
		return false;
	}

	/**
	 * Deletes only plain files directly inside pelredor_images, then asks the media scanner to
	 * rescan each deleted file so the media index reflects the deletions.
	 */
	public static void clearImgCache() {
		//1)判断sdcard是否存在
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {   
			String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			 // The parent folder is created here even though this method only deletes.
			 File  appDir = new File(SDPath+"/pelredor"); 
			 if(!appDir.exists())
				 appDir.mkdir();
			 File  subDir = new File(SDPath+"/pelredor/pelredor_images"); 
			 if(subDir.exists()){
				 // listFiles returns subfolders as well as files, and delete cannot remove a
				 // folder that still holds entries.
				 File[] towDeletFiles = subDir.listFiles();
				 for(File f:towDeletFiles){
					 f.delete();
					 //更新sdcard 媒体状态
					 Utils.getInstance().getCtx().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
				 }
			 }else{
				 // A missing image folder means nothing to clear, so only a toast is shown.
				 Utils.getInstance().makeToast(R.string.feedback_clear_img_no_dir);
			 }
		}else{
			Utils.getInstance().makeToast(R.string.feedback_clear_img_no_sdcard);
		}
	}

	/**
	 * 
	 * @return 文件数量的字符串形式
	 */
	public static String getSumOfImgFiles() {
		//1)判断sdcard是否存在
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {   
			String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			 File  appDir = new File(SDPath+"/pelredor"); 
			 if(!appDir.exists())
				 appDir.mkdir();
			 File  subDir = new File(SDPath+"/pelredor/pelredor_images"); 
			 if(subDir.exists()){
				 // Counts every entry in the folder, folders included: three files give "3". The
				 // empty string stands for unmounted storage or a missing folder.
				 return subDir.listFiles().length+"";
			 }
		}
		return "";
	}
	
	/**
	 * 
	 * @return 返回指定文件名的文件路径
	 */
	public static String getImgFilePath(String fileName) {
		//1)判断sdcard是否存在
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {   
			String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			 File  appDir = new File(SDPath+"/pelredor"); 
			 if(!appDir.exists())
				 appDir.mkdir();
			 File  subDir = new File(SDPath+"/pelredor/pelredor_images"); 
			 if(!subDir.exists())
				 subDir.mkdir();
			 // Only the folders are created; the file itself is not, so callers must create or
			 // write it.
			 return subDir.getAbsolutePath()+File.separatorChar+fileName;
		}
		
		return null;
	}
	
	/**
	 * 
	 * @return 返回指定文件名的文件路径
	 */
	public static String getDownloadFilePath(String fileName) {
		//1)判断sdcard是否存在
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {   
			String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			 File  appDir = new File(SDPath+"/pelredor"); 
			 if(!appDir.exists())
				 appDir.mkdir();
			 // Works like getImgFilePath but under pelredor_downloads.
			 File  subDir = new File(SDPath+"/pelredor/pelredor_downloads"); 
			 if(!subDir.exists())
				 subDir.mkdir();
			 return subDir.getAbsolutePath()+File.separatorChar+fileName;
		}
		
		return null;
	}

}
