/*
 * Lets the user pick or take a picture and turns it into a scaled, upright bitmap, JPEG file or
 * base64 data string. open() builds one dialog row for each camera app and each gallery app, then
 * launches the chosen one with PICTURE_CAM_CODE or PICTURE_GAL_CODE as the request code. The host
 * Activity or Fragment must pass its result to onActivityResult(), which returns a Uri.
 * imageToBase64(), processedImage() and setBitmap() take that Uri, and all three share decodeUri()
 * for sampling down and EXIF rotation. Camera output and resized files share one temp directory,
 * and building an instance deletes every plain file in it except .nomedia.
 */
package net.zalsarix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lanvivo.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HSelectImage {
	
	/**
	 * Request codes given to startActivityForResult; onActivityResult compares requestCode against
	 * them, so a host request that uses the same value would be read as a picture result.
	 */
	public static final int PICTURE_CAM_CODE = 115;
	public static final int PICTURE_GAL_CODE = 116;
	
	private static final String TAG = "HSelectImage";
	private static final String DIR = ".tmp";
	
	private AlertDialog imgChooser;
	private OnCancelListener mOnCancelListener;
	private Context ctx;
	private IntFrgContent frg;
	/**
	 * File Uri the camera intents are told to write to; open() sets it and onActivityResult
	 * returns it for a camera result, so it always refers to the most recent open().
	 */
	private Uri outputFileUri;
	/**
	 * Launch intents in dialog order, camera apps first and gallery apps after; the click listener
	 * looks them up by row index, so this list must stay aligned with the names and icons given to
	 * the adapter.
	 */
	private List<Intent> yourIntentsList;


	public interface OnCancelListener {
		public void onCancel();
	}

	/**
	 * JPEG quality on the 0 to 100 scale, used by both compress calls.
	 */
	private int quality = 95;
	private File directory;
	/**
	 * directory must be set before cleanTmp() runs, because cleanTmp does nothing while directory
	 * is null.
	 */
	public HSelectImage(Context context) {
		this.ctx = context;
		directory =  getDirectory(DIR);
		cleanTmp();
	}
	
	/**
	 * The Fragment's Activity serves as the context, so frg must be a support Fragment that is
	 * attached; setting frg makes the dialog launch through the Fragment, so the result reaches
	 * the Fragment's onActivityResult.
	 */
	public HSelectImage(IntFrgContent frg) {
		this(((Fragment) frg).getActivity());
		this.frg = frg;
	}
	
	public void open(){
		
		// The camera target is named by the current time in milliseconds inside the temp
		// directory.
		String fname = ""+System.currentTimeMillis();
		outputFileUri = Uri.fromFile( new File(directory, fname) );
		Log.v(TAG, "open(), outputFileUri: "+outputFileUri);
		// EXTRA_LOCAL_ONLY asks pickers to offer only content already on the device.
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.setType("image/*");
		galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

			final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

			PackageManager packageManager = ctx.getPackageManager();

			 yourIntentsList = new ArrayList<Intent>();
			 ArrayList<Drawable> icons = new ArrayList<Drawable>();

			// Each matching app gets its own explicit intent; "friendly" holds the label shown in
			// the dialog and "type" carries the request code used at launch. Icons are added in
			// the same order so that indexes match.
			for (ResolveInfo res : packageManager.queryIntentActivities(captureIntent, 0)) {
				Intent intent = new Intent(captureIntent);
				intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				intent.putExtra("friendly", res.loadLabel(packageManager));
				intent.putExtra("type", PICTURE_CAM_CODE);
				icons.add(res.loadIcon(packageManager));
				yourIntentsList.add(intent);
			}
			
			for (ResolveInfo res : packageManager.queryIntentActivities(galleryIntent, 0)) {
				Intent intent = new Intent(galleryIntent);
				intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				intent.putExtra("friendly", res.loadLabel(packageManager));
				intent.putExtra("type", PICTURE_GAL_CODE);
				icons.add(res.loadIcon(packageManager));
				yourIntentsList.add(intent);
			}
	
			
			// Labels are read back from the "friendly" extra in list order; when no app matches,
			// the list is empty and the dialog shows no rows.
			List<String> appNames = new ArrayList<String>();
			String[] from = new String[yourIntentsList.size()];
			if(yourIntentsList.size() > 0){
				for(int i = 0; i < yourIntentsList.size(); i++){
					from[i] = yourIntentsList.get(i).getStringExtra("friendly");
					appNames.add(from[i]);
				}
			}
			ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(ctx, appNames, icons);
			imgChooser = new AlertDialog.Builder(ctx)
			.setTitle(ctx.getString(R.string.head_attach_pic_from))
			.setAdapter(adapter, new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int which) {
	            	// which is the clicked row, equal to the index in yourIntentsList. Launching
	            	// through the Fragment when one is set sends the result to it; otherwise ctx
	            	// must be an Activity, or the cast throws.
	            	Intent i = yourIntentsList.get(which);
	            	imgChooser.dismiss();
	            	if (frg != null) {
	            		((Fragment) frg).startActivityForResult(i, i.getIntExtra("type", 0));
	            		
	            	} else {
	            		((Activity) ctx).startActivityForResult(i, i.getIntExtra("type", 0));
	            	}
	            }
			}).show();
			
			// Back press or an outside touch only notifies the optional listener; choosing a row
			// calls dismiss(), which does not trigger this callback.
			imgChooser.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
        			if (mOnCancelListener != null) {
						mOnCancelListener.onCancel();
					}
    			}
			});
		
	}
	
	/**
	 * Returns null unless resultCode is RESULT_OK. A camera result gives outputFileUri from the
	 * last open(), a gallery result gives the returned Intent's data Uri, and any other
	 * requestCode gives null.
	 */
	public Uri onActivityResult(int requestCode, int resultCode, Intent data){
		Uri selectedImageUri = null;
		Log.v(TAG, "onActivityResult");

        if(resultCode == Activity.RESULT_OK){
        	if(requestCode == PICTURE_CAM_CODE)	  selectedImageUri = outputFileUri;
            if(requestCode == PICTURE_GAL_CODE)   if(data != null) selectedImageUri = data.getData();
        }
        Log.v(TAG, "selectedImageUri: "+selectedImageUri);
        return selectedImageUri;
	}
	
		/**
		 * Falls back to the Uri's own path when the provider returns no cursor, no row or has no
		 * DATA column.
		 */
		public String getRealPathFromURI(Uri contentUri) {

		    String res = contentUri.getPath();
		    Cursor cursor = ctx.getContentResolver().query(contentUri, null, null, null, null);
		    if (cursor != null) {
		    	 // When the provider has a row and a MediaStore DATA column, that column gives the
		    	 // filesystem path decodeUri needs for EXIF and for the file fallback.
		    	 boolean hasRow = cursor.moveToFirst();
		    	 int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		         if(column_index == -1 || !hasRow) res = contentUri.getPath();
		         else res = cursor.getString(column_index);
		         cursor.close();
		    }
		   
		    return res;
		}
	
	/**
	 * Returns a data URL, the JPEG bytes Base64-encoded after the fixed "data:image/jpg;base64,"
	 * prefix. It returns null when the Uri is null, the decode fails or the stream cannot be
	 * opened. Base64.DEFAULT inserts line breaks into the encoded text.
	 */
	public String imageToBase64(Uri selectedImageUri, int desiredWidth, int desiredHeight){
		Log.v(TAG, "imageToBase64");
		String base64image = null;
		if(selectedImageUri == null) return base64image;
		
		try {
			Bitmap bitmap = decodeUri(selectedImageUri, desiredWidth, desiredHeight);
			if(bitmap == null) return base64image;
			
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		    byte[] byteImage = baos.toByteArray();
		    // The bitmap is recycled right after compressing, so it must not be used again.
		    bitmap.recycle();
		    base64image = "data:image/jpg;base64,"+Base64.encodeToString(byteImage, Base64.DEFAULT);
		
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException: "+selectedImageUri);
			e.printStackTrace();
		}
		
		return base64image;
	}
	
	/**
	 * Writes the decoded bitmap as a JPEG into the temp directory and returns its path. It returns
	 * null for a null Uri, a failed decode or any exception. The file name joins the millisecond
	 * time, a random number from 0 to 9998 and "_resized.jpg", so calls in the same millisecond
	 * rarely clash. The next instance's cleanTmp deletes these files.
	 */
	public String processedImage(Uri selectedImageUri, int desiredWidth, int desiredHeight){
		Log.v(TAG, "processedImage");
		
		if(selectedImageUri == null) return null;
		
		Random r = new Random();
		String compressedImagePath = new File(directory, System.currentTimeMillis() + (""+r.nextInt(9999)) + "_resized.jpg").getPath();
		FileOutputStream fos = null;
		
		try {
			
			Bitmap bitmap = decodeUri(selectedImageUri, desiredWidth, desiredHeight);
			if(bitmap == null) return null;
			
			fos = new FileOutputStream(compressedImagePath); 
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos); 
	        
			fos.flush();
		    fos.close();
		      
		    bitmap.recycle();
		      
			 
			Log.v(TAG, "compressedFilePath: "+compressedImagePath);
			return compressedImagePath;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "IOException");
			e.printStackTrace();
		} catch(Exception e){
			Log.e(TAG, "Exception");
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Decodes to the view's current size; before layout, getWidth and getHeight are 0, which
	 * decodeUri replaces with 200.
	 */
	public void setBitmap(Uri selectedImageUri, ImageView iv){
		Log.v(TAG, "setBitmap(), selectedImageUri: "+(selectedImageUri != null ? selectedImageUri.getPath() : null));
		if(selectedImageUri != null && iv != null) {
			try {
				Bitmap b = decodeUri(selectedImageUri, iv.getWidth(), iv.getHeight());
				iv.setImageBitmap(b);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG, "HSelectImage, decodeUri() (decode bitmap error)");
			}
			
		}
	}
	
	/**
	 * Returns the image sampled down toward the requested box and rotated upright from EXIF. It
	 * returns null when the Uri is null, the file fallback finds nothing or EXIF reading fails.
	 * The stream is opened twice: once to read only the bounds, then again to decode with the
	 * chosen inSampleSize.
	 */
	private Bitmap decodeUri(Uri selectedImage, int desiredWidth, int desiredHeight) throws FileNotFoundException {
		Log.v(TAG, "decodeUri(), selectedImage: "+selectedImage);
		if(selectedImage == null) return null;
		Bitmap bitmap = null;
		
		String realFilePath = getRealPathFromURI(selectedImage);
		Log.v(TAG, "real path: "+realFilePath);
		File f = null;
		if(realFilePath != null) f = new File(realFilePath);
		
			//LOAD BITMAP METADATA
		    BitmapFactory.Options o = new BitmapFactory.Options();
		    // Bounds-only pass: the decoder allocates no pixels and only fills outWidth and
		    // outHeight.
		    o.inJustDecodeBounds = true;
		    o.inPurgeable = true;
		    o.inInputShareable = true; 
		    
		    InputStream in = ctx.getContentResolver().openInputStream(selectedImage);
		    BitmapFactory.decodeStream(in, null, o);
		    try {
		    	if(in != null) in.close();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		    Log.v(TAG, "decodeStream: "+o.outWidth+" x "+o.outHeight);
		    
		    
		    
		    // When the stream reported no size and a real path exists, the file path is tried
		    // instead; a missing file or a size that is still zero ends with null.
		    if(o.outWidth < 1 && o.outHeight < 1 && f != null){
		    	if(!f.exists() || !f.isFile()){
		    		Log.e(TAG, "file not exist!");
		    		return null;
		    	}
				
		    	BitmapFactory.decodeFile(realFilePath, o);
		    	Log.v(TAG, "decodeFile: "+o.outWidth+" x "+o.outHeight);
		    	if(o.outWidth < 1 && o.outHeight < 1) {
		    		Log.e(TAG, "empty image!");
		    		return null;
		    	}
		    }
		    
		    
			//CHECK AND REPAIR IMAGE ROTATION
			int currentOrientation = 0;
			
			// Orientation is read only when the real path is an existing file; content Uris
			// without a DATA path keep 0 and are not rotated.
			if(f != null) if(f.exists() && f.isFile()) {
				
				Log.v(TAG, "checking exif");
				try {
		    			ExifInterface exif = new ExifInterface(realFilePath);
						currentOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					    // Only the three plain rotation tags map to degrees; mirrored and all
					    // other tags become 0.
					    if(currentOrientation == ExifInterface.ORIENTATION_ROTATE_180) currentOrientation = 180;
						else if(currentOrientation == ExifInterface.ORIENTATION_ROTATE_90) currentOrientation = 90;
						else if(currentOrientation == ExifInterface.ORIENTATION_ROTATE_270) currentOrientation = 270;
						else currentOrientation = 0;
				} catch (IOException e) {
					Log.e(TAG, "EXIF IO Error");
					return null;
				}
			
			}
			
			
			//USED BITMAP DIMENSIONS
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1, width, height;
			
			// A zero size, as from an ImageView before layout, defaults to a 200 x 200 box.
			if(desiredHeight == 0) desiredHeight = 200;
			if(desiredWidth == 0) desiredWidth = 200;

			// The sample factor is the larger of the rounded height and width ratios. Example:
			// 1000 x 300 into 200 x 200 gives scaleW 5 and scaleH round(1.5) = 2, so scale is 5.
			// An image already inside the box keeps a scale of 1.
			if ((height_tmp > desiredHeight || width_tmp > desiredWidth)) {
		        int scaleH = Math.round( (float) height_tmp / (float) desiredHeight);
		        int scaleW = Math.round( (float) width_tmp / (float) desiredWidth);
		        if(scaleH > scaleW) scale = scaleH;
		        else scale = scaleW;
		    }
			
			// These width and height values are only logged; the decoder rounds inSampleSize down
			// to a power of two, so the real bitmap can be larger than this estimate.
			width = Math.round( (float) o.outWidth / scale);
			height = Math.round( (float) o.outHeight / scale);
			
			Log.v(TAG, "set down scale: "+scale+", new size: "+width+" x "+height);
			
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inDither = false;
			o2.inPurgeable = true;
			o2.inInputShareable = true;
			o2.inJustDecodeBounds = false;
			System.gc(); // call garbage collector before
				
		    in = ctx.getContentResolver().openInputStream(selectedImage);
		    bitmap = BitmapFactory.decodeStream(in, null, o2);
		    try {
		    	if(in != null) in.close();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		    
			//ROTATE BITMAP
			if(currentOrientation != 0){
				// The size is read from the decoded bitmap because it can differ from the logged
				// estimate.
				width = bitmap.getWidth();
				height = bitmap.getHeight();
				
				Log.v(TAG, "rotate: "+currentOrientation+", size: "+width+" x "+height);
				
				Matrix mtx = new Matrix();
			    // createBitmap with this matrix returns a new bitmap whose width and height are
			    // swapped for 90 and 270 degrees.
			    mtx.preRotate(currentOrientation);
			    bitmap =  Bitmap.createBitmap(bitmap , 0, 0, width, height, mtx, false);
			}
		   
		    return bitmap;
	}
	
	public void setOnCancelListener(OnCancelListener listener) {
		mOnCancelListener = listener;
	}



	@SuppressWarnings("unchecked")
	public class ArrayAdapterWithIcon extends ArrayAdapter<String> {
	 
	    private ArrayList<Drawable> images;
	 
	    /**
	     * images must match items in size and order, since getView looks up both by position.
	     */
	    public ArrayAdapterWithIcon(Context context, List<String> items, ArrayList<Drawable> images) {
	        super(context, android.R.layout.select_dialog_item, items);
	        this.images = images;
	    }
	 
	    /**
	     * Puts the app icon, 40 dp square, to the left of the row text, sets the text to 18 dp and
	     * adds 8 dp padding. setBounds is required because setCompoundDrawables uses the
	     * drawable's existing bounds.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	 
	        View view = super.getView(position, convertView, parent);
	        TextView textView = view.findViewById(android.R.id.text1);
	        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	 
	        // set the bounds of the drawable in DPs
	        images.get(position).setBounds(
	        		0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics()), 
	        		(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics()));
	 
	        // set the drawable
	        textView.setCompoundDrawables(images.get(position), null, null, null);
	        
	        textView.setCompoundDrawablePadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
	 
	        return view;
	    }
	 
	}

	/**
	 * When external storage is mounted, uses <external storage>/Android/data/<package>/<folder>,
	 * with DIR in place of a null or empty folder. Otherwise it uses the app cache directory and
	 * ignores folder. The directory is created if missing and its path is passed to
	 * HFileSystem.createNomediaFile.
	 */
	public File getDirectory(String folder) {
		if(folder == null || folder.equals("")) folder = DIR; 
	    File f = null;

	    if (Environment.getExternalStorageState().equals(
	            Environment.MEDIA_MOUNTED)){
	        File sdCard = Environment.getExternalStorageDirectory();
	        f = new File(sdCard + "/Android/data/" + ctx.getApplicationContext().getApplicationInfo().packageName, folder);
	    }  else
	        f = ctx.getApplicationContext().getCacheDir();

	    if (!f.exists()){ 
	        f.mkdirs(); 
	    }
	    
	    HFileSystem.createNomediaFile(f.getAbsolutePath());

	    return f;
	 }
	
	/**
	 * Deletes each plain file directly inside the directory except .nomedia and leaves subfolders
	 * alone; a null listing, such as for a missing directory, makes this a no-op.
	 */
	public void cleanTmp(){
		Log.v(TAG, "cleanTmp");
		if(directory != null){
			File[] files = directory.listFiles();
			if(files == null) return;
			for(File f : files){
				if(f.isFile() && !f.getName().equals(".nomedia")) f.delete();
			}
		}
	}
}
