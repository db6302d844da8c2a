/*
 * Downloads one url into saveDir/fileName over HttpURLConnection and reports progress as broadcast
 * Intents whose action is the url, with the value in the task_progress extra. run creates the
 * folder and file if needed, skips the download when the file already has totalSize bytes, then
 * truncates the file and writes the body in 4 KB chunks. Values 1 to 100 are progress and 500
 * means failure; either ending also drops the url from DownloadManager2 so it can be submitted
 * again.
 */
package com.ralvilin.doctor.activity.image_viewer.cache;

import android.content.Context;
import android.content.Intent;

import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.Utils2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadTask extends CancellableTask{

    public static Logger logger = LoggerFactory.getLogger(DownloadTask.class);

    private String url;
    private String saveDir;
    private String fileName;
    private long totalSize;

    private Context context;

    public DownloadTask(String url,String saveDir,String fileName,long totalSize) {
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;
        this.totalSize = totalSize;
        context = App.getInstance().getApplicationContext();
    }


    private void publishProgress(int progress){
        logger.debug(url+" progress:"+progress);
        Intent intent = new Intent(url);
        intent.putExtra("task_progress", progress);
        context.sendBroadcast(intent);
    }

    private void finishSuccess(){
        publishProgress(100);
        DownloadManager2.getInstance().removeTask(url);
    }
    private void finishFailure(){
        publishProgress(500);
        DownloadManager2.getInstance().forgetTask(url);
    }

    @Override
    public void run() {

        InputStream inputStream = null;
        RandomAccessFile file = null;
        HttpURLConnection connection = null;

        // A task cancelled while still queued returns here without broadcasting anything.
        if(isCancelled()){
            return;
        }

        File folder = new File(saveDir);
        if(!folder.exists()){
            if(folder.mkdirs()){
                logger.debug("创建文件夹:"+ saveDir);
            }else{
                logger.debug("创建文件夹失败:" + saveDir);
                finishFailure();
                return;
            }
        }

        File downloadFile = new File(folder,fileName);
        if(downloadFile.exists()){
            // An existing file of exactly totalSize bytes counts as already downloaded; any other
            // size falls through and is overwritten.
            if(Utils2.getFileSize(downloadFile) == totalSize){
                finishSuccess();
                return;
            }
        }else{
            try {
                downloadFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                logger.debug("创建文件失败:" + saveDir + "/" + fileName);
                finishFailure();
                return;
            }
        }

        try {
            URL targetURL = new URL(url);
            connection = (HttpURLConnection) targetURL.openConnection();
            connection.setAllowUserInteraction(true);
            connection.setRequestMethod("GET");
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "NetFox");
            connection.connect();

            // 206 is accepted as well as 200, though no Range header is sent.
            if (connection.getResponseCode() != 200 && connection.getResponseCode() != 206){
                finishFailure();
                return;
            }

            //准备下载
            int fileLength = connection.getContentLength();
            inputStream = connection.getInputStream();
            file = new RandomAccessFile(downloadFile, "rw");
            // Truncating first keeps stale bytes from a longer earlier file from trailing the new
            // content.
            file.setLength(0);

            byte data[] = new byte[4 * 1024];

            long total = 0;
            // Starting at 1 sends an early broadcast, so listeners see the download has begun
            // before any percentage is known.
            int progress = 1;

            publishProgress(progress);
            int count;
            while ((count = inputStream.read(data)) != -1) {
            	
            	// On cancel the loop returns; finally still closes the file, stream and
            	// connection, and no ending broadcast is sent.
            	if(isCancelled()){
            		return;
            	}
            	
                total += count;
                file.write(data, 0, count);
                // Percent of the reported length: 3,000 of 12,000 bytes gives 25. A broadcast goes
                // out only when this rises, so there is at most one per percent.
                int temp = (int) (total * 100 / fileLength);
                if (fileLength > 0 && temp > progress && temp<=100) {
                    progress = temp;
                    publishProgress(progress);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            finishFailure();
            return;
        }finally {
            try {
                if (file != null) {
                    file.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        //下载完成
        finishSuccess();
	}

	
}
