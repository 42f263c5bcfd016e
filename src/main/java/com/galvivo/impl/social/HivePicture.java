/*
 * Lets the user pick a gallery image or take a camera photo, then hands the image to a listener as
 * a Base64 string. Each public method builds an anonymous ActivityResult. Its Request starts the
 * external activity, and its onActivityResult passes the returned URI to getPictureCallback. That
 * method reads orientation and dimensions (a MediaStore query for content URIs, a bounds decode
 * plus EXIF for file URIs). It then decodes the image downscaled to the size limit, rotates it
 * upright and compresses it to PNG, JPEG or WEBP. The listener receives either a default ResultAPI
 * with the string, or a failure or cancel ResultAPI with null.
 */
package com.galvivo.impl.social;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.core.content.FileProvider;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.SocialHiveImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class HivePicture {

    /**
     * picture_base64 is non-null only alongside a default ResultAPI; every failure or cancel path
     * passes null.
     */
    public interface HivePictureResultListener {
        void onHivePictureResult(ResultAPI result, String picture_base64);
    };


    /**
     * maxLongSize caps the longer side of the decoded image and is clamped to 1..8192; quality is
     * clamped to 0..100; an unrecognised outputFileType falls back to JPEG.
     */
    public static void getPictureFromGallery(int maxLongSize, String outputFileType, int quality, HivePictureResultListener listener) {
        final HivePictureResultListener mListener = listener;
        SocialHiveImpl.ActivityResult request = new SocialHiveImpl.ActivityResult() {
            static final public int REQUEST_CODE_PICK_FROM_ALBUM = 0xA1B0;
            // The parameters are copied into fields of the anonymous request so they are still
            // available when the result arrives later in onActivityResult.
            int iMaxSize = maxLongSize;
            String strOutputFileType = outputFileType;
            int iQuality = quality;

            @Override
            public int RequestCode() {
                return REQUEST_CODE_PICK_FROM_ALBUM;
            }

            @Override
            public boolean Request() {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType( MediaStore.Images.Media.CONTENT_TYPE );
                // Asks for read access to the returned content URI so the content resolver can
                // open it afterwards.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                HiveActivity.getRecentActivity().startActivityForResult(intent, REQUEST_CODE_PICK_FROM_ALBUM);
                return true;
            }

                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                    LoggerImpl.iB(null, "ALBUM ExternalStorageState : " + Environment.getExternalStorageState());
                    StringBuilder value = new StringBuilder();
                    // Any result code other than RESULT_OK, including a plain back press, is
                    // reported as CANCELED.
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            // If the returned intent is null, this throws NullPointerException,
                            // which the catch below reports as an UNKNOWN failure.
                            Uri uri = intent.getData();
                            value.append(getPictureCallback(uri, iMaxSize, strOutputFileType, iQuality));
                            mListener.onHivePictureResult(new ResultAPI(), value.toString() );
                        }
                        catch (Exception e) {
                            LoggerImpl.iB(null, "ALBUM Failed : " + e.getLocalizedMessage());
                            mListener.onHivePictureResult(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery, e.getLocalizedMessage()), null);
                        }
                    } else {
                        LoggerImpl.iB(null, "ALBUM Canceled : ");
                        mListener.onHivePictureResult(new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery), null );
                    }
                }
        };

        SocialHiveImpl.ActivityRequestManager.sendRequest(request);
    }


    public static void getPictureFromCamera(int maxLongSize, String outputFileType, int quality, HivePictureResultListener listener) {
        final HivePictureResultListener mListener = listener;
        SocialHiveImpl.ActivityResult request = new SocialHiveImpl.ActivityResult() {
            final static public int REQUEST_CODE_PICK_FROM_CAMERA = 0xCA00;
            int iMaxSize = maxLongSize;
            String strOutputFileType = outputFileType;
            int iQuality = quality;

            @Override
            public int RequestCode() {
                return REQUEST_CODE_PICK_FROM_CAMERA;
            }

            @Override
            public boolean Request() {
                try {
                    // The camera app writes its photo into this temp file in the app-specific
                    // external directory. deleteOnExit is only a backup, because onActivityResult
                    // deletes the file itself.
                    imageTemp = File.createTempFile("tmp_", ".jpeg", HiveActivity.getRecentActivity().getExternalFilesDir(null));
                    imageTemp.deleteOnExit();
                } catch (IOException e) {
                    e.printStackTrace();
                    mListener.onHivePictureResult(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera, e.getLocalizedMessage()) , null );
                    return false;
                }

                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mImageCaptureUri = FileProvider.getUriForFile(HiveActivity.getRecentActivity(), HiveActivity.getRecentActivity().getApplicationContext().getPackageName() + ".provider", imageTemp);
                } else {
                    mImageCaptureUri = Uri.fromFile(imageTemp);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                HiveActivity.getRecentActivity().startActivityForResult(intent, REQUEST_CODE_PICK_FROM_CAMERA);
                return true;
            }

                // Set in Request and read in onActivityResult, so Request must have run before a
                // result arrives or imageTemp is null.
                File imageTemp;
                Uri mImageCaptureUri;

                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                    StringBuilder value = new StringBuilder();
                    // Replaced with a file-scheme URI even when a FileProvider URI was sent, so
                    // getPictureCallback takes the EXIF branch and getPath() below yields the real
                    // file path.
                    mImageCaptureUri = Uri.fromFile(imageTemp);
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            value.append(getPictureCallback(mImageCaptureUri, iMaxSize, strOutputFileType, iQuality));
                            mListener.onHivePictureResult(new ResultAPI(), value.toString() );
                        }
                        catch (Exception e) {
                            LoggerImpl.iB(null, "Camera Capture Failed : " + e.getLocalizedMessage());
                            mListener.onHivePictureResult(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera, e.getLocalizedMessage()), null);
                        }
                    } else {
                        LoggerImpl.iB(null, "Camera Capture Canceled : ");
                        mListener.onHivePictureResult(new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera), null );
                    }
                    // The temp file is deleted after the listener has been called, on success,
                    // failure and cancel alike.
                    File oFile = new File(mImageCaptureUri.getPath());
                    LoggerImpl.dB(null,"file.exists() : " + oFile.exists());
                    LoggerImpl.dB(null,"file.delete() : " + oFile.delete());
                }
        };

        SocialHiveImpl.ActivityRequestManager.sendRequest(request);
    }




    /**
     * Throws on a null cursor or an unknown scheme; callers catch this and report a failure.
     * Decoding runs in three steps: read size and orientation, decode with density scaling, then
     * rotate and encode.
     */
    private static String getPictureCallback(Uri uri, int maxSize, String outputType, int quality) throws Exception {
        LoggerImpl.iB(null, uri.toString());

        Bitmap bitmap = null;
        int orientation = 0;
        String strOutputFileType = outputType;
        int iQuality = quality;
        Activity activity = HiveActivity.getRecentActivity();
        BitmapFactory.Options options = new BitmapFactory.Options();

        /*
         * for content uri
         *
         * the captured image from camera return as "file" scheme uri therefore, "content" scheme uri can return
         * when retrived image from Photos.
         */
        String scheme = uri.getScheme();
        // The check is contains rather than equals, so any scheme with "content" in it takes this
        // branch.
        if (scheme != null && scheme.contains("content") == true) {

            ContentResolver cr = activity.getContentResolver();
            String[] columns;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                columns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.TITLE,
                        MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.Media.WIDTH,
                        MediaStore.Images.Media.HEIGHT};
            } else {
                columns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.TITLE,
                        MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.ImageColumns.ORIENTATION};
            }

            // A null cursor means the provider could not resolve the URI; it becomes the "not
            // found image." exception.
            Cursor cursor = cr.query(uri, columns, null, null, null);
            if (cursor == null) {
                throw new Exception("not found image.");
            }
            try {
                cursor.moveToFirst();
                int idxOrientation = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                int idxSize = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                int idxMimeType = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);

                long size = 0;
                // The MediaStore ORIENTATION column already holds degrees (0, 90, 180 or 270), so
                // unlike the file branch it needs no EXIF mapping.
                orientation = cursor.getInt(idxOrientation);
                size = cursor.getLong(idxSize);
                String mimeType = cursor.getString(idxMimeType);
            } finally {
                cursor.close();
            }

            // if width, height information is zero, retrieve size using decodeStream.
            if (options.outWidth == 0 || options.outHeight == 0) {
                InputStream in = activity.getContentResolver().openInputStream(uri);
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                in.close();
            }
        }
        /*
         * for file uri
         *
         * orientation and size are read from the exif data.
         */
        else if (scheme != null && scheme.contains("file") == true) {

            // With inJustDecodeBounds, decodeFile allocates no pixels and only fills
            // outWidth/outHeight, which are -1 if the file cannot be decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uri.getPath(), options);

            ExifInterface exif = new ExifInterface(uri.getPath());

            orientation = getDegreeFromOrientation(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

            int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

            // When the bounds decode failed, the EXIF width and length are used instead; both
            // default to 0 if the tags are absent.
            if (options.outWidth == -1) {
                options.outWidth = width;
            }
            if (options.outHeight == -1) {
                options.outHeight = height;
            }
        }
        else {
            throw new Exception("unknwon uri scheme." + uri.toString());
        }

        LoggerImpl.iB(null, "Bitmap original w : " + options.outWidth + " h :" + options.outHeight);

        // Example: maxSize 1000 on a 4000x3000 photo gives MAX_W 1000 and a ratio of min(0.25,
        // 0.333) = 0.25. A maxSize of 20000 is capped to 8192, and 0 or a negative value is raised
        // to 1.
        int MAX_W = Math.min(maxSize, 8192);
        int MIN_W = 1;

        MAX_W = Math.max(MAX_W, MIN_W); // safety for under MIN_W

        float newW = Math.min( (float)MAX_W / options.outWidth, (float)MAX_W / options.outHeight);  // shrinking ratio
        if ( newW < 1.0f) {
            // Scaling happens during decode through the density ratio. inTargetDensity/inDensity =
            // 2500/10000 turns 4000x3000 into about 1000x750 without first loading the full-size
            // bitmap. Ratios of 1 or more leave the image at its original size.
            options.inDensity = 10000;
            options.inTargetDensity = (int) ((float) options.inDensity * newW);
        }
        // Cleared so the next decode allocates real pixels instead of only measuring.
        options.inJustDecodeBounds = false;


        /**
         * bitmap loaded, scaled down by the density ratio when larger than MAX_W
         */
        InputStream in = activity.getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Replaces the density left by the scaled decode with the screen density.
        bitmap.setDensity(metrics.densityDpi);
        LoggerImpl.iB(null, "Bitmap (w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight() + ") " + bitmap.getRowBytes() * bitmap.getHeight() + " bytes, Density : " + bitmap.getDensity() + " Picture Orientation is " + orientation);

        // Example: a MediaStore orientation of 90 rotates a 1000x750 bitmap into 750x1000 before
        // it is encoded.
        if (orientation != 0)
            bitmap = getRotatedBitmap(bitmap, orientation);

        /**
         * store bitmap to byte array
         */
        byte[] data = getByteArrFromBitmap(bitmap, strOutputFileType, iQuality);

        // NO_WRAP keeps the Base64 output on one line with no inserted newlines.
        return new String(Base64.encode(data, Base64.NO_WRAP));

    }



    /**
     * Returns null for a null bitmap and an empty array if compression throws; format matching
     * ignores case.
     */
    private static byte[] getByteArrFromBitmap(Bitmap bitmap, String outputType, int quality) {

        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        int JPEG_QUALITY = 100;
        byte[] result = null;

        if (outputType != null && outputType.length() > 0) {
            // Locale.US keeps uppercasing stable on devices with locale-specific case rules.
            // Unmatched strings such as "GIF" keep the JPEG default.
            switch (outputType.toUpperCase(Locale.US)) {
                case "PNG": {
                    compressFormat = Bitmap.CompressFormat.PNG;
                    break;
                }
                case "JPG":
                case "JPEG": {
                    compressFormat = Bitmap.CompressFormat.JPEG;
                    break;
                }
                case "WEBP": {
                    compressFormat = Bitmap.CompressFormat.WEBP;
                    break;
                }
            }
        }

        // Example: quality 150 becomes 100 and -5 becomes 0. For PNG, compress ignores this value.
        if (quality > 100)
            JPEG_QUALITY = 100;
        else if (quality < 0)
            JPEG_QUALITY = 0;
        else
            JPEG_QUALITY = quality;


        if (bitmap == null)
            return null;
        try {
            ByteArrayOutputStream outstr = null;

            try {
                outstr = new ByteArrayOutputStream();
                bitmap.compress(compressFormat, JPEG_QUALITY, outstr);
                result = outstr.toByteArray();
                outstr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        catch(Exception e) {
            result = new byte[0];
        }

        return result;
    }

    /**
     * Rotates around the bitmap centre; createBitmap with the matrix sizes the result to the
     * rotated bounds, so 90 and 270 swap width and height.
     */
    private static Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) {
        if (degrees != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            try {
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                // createBitmap can return the same instance when nothing changes. The source is
                // recycled only when a distinct bitmap was produced, so the caller never holds a
                // recycled one.
                if (bitmap != converted) {
                    bitmap.recycle();
                    bitmap = converted;
                }
            } catch (OutOfMemoryError ex) {
                LoggerImpl.iB(null, "getRotatedBitmap Failed. out if Memory");
            }
        }
        return bitmap;
    }


    /**
     * Only the four pure-rotation EXIF values map to degrees; flipped, transposed or undefined
     * orientations all yield 0, so no rotation is applied.
     */
    private static int getDegreeFromOrientation(int orientation) {
        int rotate = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                rotate = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
        }

        return rotate;
    }

}
