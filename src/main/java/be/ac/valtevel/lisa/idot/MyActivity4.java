/*
 * Steps through the same numbered DICOM series in external storage using a DICOMImageView444 and
 * layout main4, leaving the tool mode of the shared DICOMViewerData at its default. _setImage
 * loads a path with DicomUtils, sets the image and gray window, then draws after a short delay. A
 * worker thread started by OnPlay advances idx and _path every 100 ms and sends a message; the
 * main-thread handler loads the frame and updates the label and seek bar. Clearing _isPlay ends
 * playback.
 */
package be.ac.valtevel.lisa.idot;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import be.ac.valtevel.lisa.idot.android.dicomviewer.data.DICOMViewerData;
import be.ac.valtevel.lisa.idot.android.dicomviewer.view.DICOMImageView444;
import be.ac.valtevel.lisa.idot.image.data.LISAImageGray16Bit;

import com.garlatro.library.utils.DicomUtils;
import com.ralvilin.doctor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyActivity4 extends Activity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Volatile because the play thread writes these and the main thread reads them.
	 */
	private volatile String _path = null;
	
	private TextView _txtProgress = null;
	private List<String> _lstPaths = null;
	private int number = 764;
	volatile int idx = 0;
	
	private DICOMViewerData mDICOMViewerData = null;
	
	private boolean _isBegin = false;
	
	private DICOMImageView444 imageView = null;
	private SeekBar sbProgress = null;
	
	private void _setImage(String path){
		try{
			File imgFile = new File(path);
			
			// Once loaded, the .DCM is deleted below, so later visits to this path depend on its
			// .lisa file.
			if(imgFile.exists() || new File(path+".lisa").exists()){
				// Reads the cached .lisa, or converts the .DCM into it on first use.
				LISAImageGray16Bit lisaImage = DicomUtils.getImage(path, true, null, null);
				imgFile.delete();
				
				imageView.setImage(lisaImage);
				
				// Only the first image supplies the window; later frames copy the view's current
				// window back into the shared data.
				if(!_isBegin){
					mDICOMViewerData.setWindowWidth(lisaImage.getWindowWidth());
					mDICOMViewerData.setWindowCenter(lisaImage.getWindowCenter());
					
					imageView.setGrayWindowWidth(lisaImage.getWindowWidth());
					imageView.setGrayWindowCenter(lisaImage.getWindowCenter());
				}else{
					mDICOMViewerData.setWindowWidth(imageView.getGrayWindowWidth());
					mDICOMViewerData.setWindowCenter(imageView.getGrayWindowCenter());
				}
	
				// Drawing waits 100 ms on the calling thread's looper; fitIn runs just once, on
				// the first draw.
				new Handler().postDelayed(new Runnable() { 
					public void run() {
						imageView.draw();
						
						if(!_isBegin){
						    imageView.fitIn();
						    _isBegin = true;
						}
				} }, 100);
			}
		}catch(Exception ex){
			System.out.println(ex);
		}
	}
	
	/**
	 * Method called on activity creation
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main4);
		
		sbProgress = (SeekBar) findViewById(R.id.sbProgress);
		sbProgress.setOnSeekBarChangeListener(this);
		
		_txtProgress = (TextView) findViewById(R.id.txtProgress);
		
		
		String imagesDir = Environment.getExternalStorageDirectory() + "/a/";
		
		_lstPaths = new ArrayList<String>();
		for (int i = 0; i < number; i++){
			_lstPaths.add(imagesDir + "Image"+(i+1)+".DCM");
		}
		
		// Retrieve DICOMImageView resource
		imageView = (DICOMImageView444) findViewById(R.id.imageView);
		
		// Create resource to set DICOM Image data view mediator
		mDICOMViewerData = new DICOMViewerData();
		imageView.setDICOMViewerData(mDICOMViewerData);
		
		_path = _lstPaths.get(0);
		_setImage(_path);
	}
	
	private volatile boolean _isPlay = false;
	private volatile Thread _playThread = null;
	public void OnPause(View view){
		_isPlay = false;
	}
	
	public void OnPlay(View view){
		if(!_isPlay){
			_isPlay = true;

			_playThread = new Thread(new Runnable() {
			     public void run() {
			    	 while(_isPlay){
			    		
			    		 try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						// After each sleep, an older thread exits once OnPlay has started a newer
						// one.
						if(Thread.currentThread() != _playThread) break;
						
			    		 // Past the last path, idx returns to 0 and the first image is chosen.
			    		 if(idx >= _lstPaths.size()){
	    		 			idx = 0;
							_path = _lstPaths.get(0);
						 }
	    		 		else{
	    		 			_path = _lstPaths.get(idx++);
	    		 		}
			    		
			    		 handler.sendEmptyMessage(0); 
			    	 }
			     }
			});
			_playThread.start();
		}
	}

	/**
	 * Created with the activity, so handleMessage runs on the thread that built it and may touch
	 * views.
	 */
	private Handler handler = new Handler() {
		 
		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			_setImage(_path);
			imageView.invalidate();
			_txtProgress.setText("Im: " + idx);
			// With idx 763 this gives 764*100/764 = 100.
			sbProgress.setProgress((idx+1)*100/number);
		}
	};
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Changes made by the handler's setProgress arrive with fromUser false and are ignored.
		if(!fromUser) return;
		// Progress 25 gives 764*25/100 - 1 = 190; progress 0 gives -1, clamped to 0.
		idx = number * progress / 100 - 1;
		if(idx < 0) idx = 0;
		else if(idx >= number) idx = number - 1;
		_setImage(_lstPaths.get(idx));
		
		_txtProgress.setText("Im: " + (idx+1));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Touching the bar stops playback so the user's choice stays.
		_isPlay = false;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Lets the worker loop end after its current sleep.
		_isPlay = false;
	}
}
