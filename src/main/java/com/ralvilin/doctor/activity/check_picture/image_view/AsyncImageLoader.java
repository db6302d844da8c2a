/*
 * Loads image files from storage into ImageViews off the main thread, with one shared in-memory
 * cache. displayImage tags the view with the path and either posts a cached bitmap at once or
 * queues a decode task. A looper thread takes one task per message from taskQueue, in FIFO or LIFO
 * order, and hands it to a fixed thread pool. It then blocks on loadPermits until a task releases
 * a permit. Each task sizes the decode to the view, rotates it by the EXIF orientation, caches it
 * and posts it to uiHandler, which sets the image only if the view's tag still matches the path.
 */
package com.ralvilin.doctor.activity.check_picture.image_view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class AsyncImageLoader {
    /**
     * 任务队列的调度方式
     */
    public enum TaskOrder {
        /**
         * 先进先出
         */
        FIFO,
        /**
         * 后进先出(默认)
         */
        LIFO
    }

    /**
     * 任务队列
     */
    private LinkedList<Runnable> taskQueue;
    /**
     * 线程池
     */
    private ExecutorService threadPool;
    /**
     * 轮询线程
     */
    private Thread loopThread;
    /**
     * 线程池数量
     */
    private int threadCount = 1;
    /**
     * 用于控制任务的调度方式
     */
    private TaskOrder taskOrder = TaskOrder.LIFO;
    /**
     * 轮询任务Handler
     */
    private Handler threadHandler;
    /**
     * 用于通知UI组件显示图片
     */
    private Handler uiHandler;
    /**
     * 图片缓存
     */
    private LruCache<String, Bitmap> memoryCache;
    /**
     * 用于进行任务间的并发控制
     */
    private volatile Semaphore loadPermits;
    /**
     * Starts with no permits; the loop thread releases one only after threadHandler is assigned,
     * so addTask can wait for the handler instead of finding it null.
     */
    private volatile Semaphore loopReady = new Semaphore(0);

    /**
     * 私有构造函数
     *
     * @param threadCount 创建线程池的线程数量
     * @param taskOrder   任务调度方式
     */
    private AsyncImageLoader(int threadCount, TaskOrder taskOrder) {
        // Only getInstance calls this constructor, always with one thread and LIFO order.
        init(threadCount, taskOrder);
    }

    /**
     * 计算图片采样比例
     *
     * @param options   图片选项
     * @param reqWidth  请求宽度
     * @param reqHeight 请求高度
     * @return 采样比例
     */
    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;

        // 1 means no downsampling, and it stays 1 when both dimensions already fit the request.
        int inSampleSize = 1;

        // Example: a 4000x3000 image for a 1080x1920 target gives width ratio round(3.70)=4 and
        // height ratio round(1.56)=2. The larger ratio, 4, wins, so the decoded image fits in both
        // directions.
        if (width > reqWidth || height > reqHeight) {
            int widthRatio = Math.round(width * 1.0f / reqWidth);
            int heightRatio = Math.round(height * 1.0f / reqHeight);
            inSampleSize = Math.max(widthRatio, heightRatio);
        }

        return inSampleSize;
    }

    /**
     * 从ImageView组件中提取私有字段
     *
     * @param object    Java对象
     * @param filedName 字段名称
     * @return 字段值
     */
    private static int readImageViewField(Object object, String filedName) {
        // Returns 0 when the field is missing, not an int or not readable, or when its value is
        // not between 1 and Integer.MAX_VALUE-1; callers treat 0 as no answer and fall back
        // further.
        int fieldValue = 0;

        try {
            // Looked up on ImageView itself, so the name must be a field declared by that class,
            // not by a subclass.
            Field field = ImageView.class.getDeclaredField(filedName);

            field.setAccessible(true);

            int tmpFieldValue = (Integer) field.get(object);

            if (tmpFieldValue > 0 && tmpFieldValue < Integer.MAX_VALUE) {
                fieldValue = tmpFieldValue;

                Log.e("TAG", "" + fieldValue);
            }
        }
        catch (Exception exception) {
        }

        return fieldValue;
    }

    /**
     * 提取采样压缩后的图片
     *
     * @param path      图片路径
     * @param reqWidth  请求宽度
     * @param reqHeight 请求高度
     * @return 采样压缩后的图片对象
     */
    private Bitmap decodeSampledBitmap(String path,
                                       int reqWidth, int reqHeight) {

        System.out.println("=============== path name  " + path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight without allocating pixels, which is
        // all calculateInSampleSize needs.
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // The second pass decodes the pixels at the chosen sample size in RGB_565.
        options.inJustDecodeBounds = false;

        final Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        System.out.println("=============== bitmap  " + bitmap);

        return bitmap;
    }

    /**
     * Picks a target size for one view by falling back in turn: the measured size unless the
     * layout asks for WRAP_CONTENT, then the layout parameter, then the view's max dimension read
     * by reflection, then the screen size.
     */
    private Size computeTargetSize(ImageView imageView) {
        Size size = new Size();

        DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();

        int width = 0;

        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        if (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            width = 0;

        } else {
            width = imageView.getWidth();
        }

        // MATCH_PARENT and WRAP_CONTENT are negative constants, so this step only takes an
        // explicit pixel size.
        if (width <= 0) {
            width = lp.width;
        }

        if (width <= 0) {
            width = readImageViewField(imageView, "mMaxWidth");
        }

        if (width <= 0) {
            width = displayMetrics.widthPixels;
        }

        int height = 0;

        // Height uses the same fallback chain as width.
        if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            height = 0;

        } else {
            height = imageView.getHeight();
        }

        if (height <= 0) {
            height = lp.height;
        }

        if (height <= 0) {
            height = readImageViewField(imageView, "mMaxHeight");

        }

        if (height <= 0) {
            height = displayMetrics.heightPixels;
        }

        size.width = width;
        size.height = height;

        return size;
    }

    /**
     * 获取加载器实例
     *
     * @return 加载器实例
     */
    public static AsyncImageLoader getInstance() {
        // The outer test skips locking once the loader exists; the inner test stops two threads
        // that both saw null from creating two loaders.
        if (instance == null) {
            synchronized (AsyncImageLoader.class) {
                if (instance == null) {
                    instance = new AsyncImageLoader(1, TaskOrder.LIFO);
                }
            }
        }

        return instance;
    }

    /**
     * Starts the loop thread, then builds the cache, pool, permits and queue. addTask waits on
     * loopReady, so no task is queued before threadHandler exists.
     */
    private void init(int threadCount, TaskOrder taskOrder) {
        // 初始化轮询线程及其Handler
        loopThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                threadHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Each message removes exactly one task, and addTask sends one message per
                        // task, so the queue has a task here. Example with one thread: the first
                        // message submits its task and takes the only permit. The next message
                        // submits one more task, then waits until the first task releases.
                        // Meanwhile later requests stay in taskQueue, so LIFO can pick the newest
                        // of them when the looper resumes.
                        threadPool.execute(nextTask());
                        try {
                            loadPermits.acquire();

                        } catch (InterruptedException e) {

                        }
                    }
                };

                // Released only once threadHandler is set, right before the loop starts handling
                // messages.
                loopReady.release();
                Looper.loop();
            }
        };

        loopThread.start();

        long maxMemory = Runtime.getRuntime().maxMemory();
        // A quarter of the heap limit in bytes; sizeOf below also counts bytes, so the units
        // match. Example: a 256 MB limit gives a 64 MB cache.
        int cacheSize = (int) (maxMemory / 4);

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Row bytes times the number of rows is the bitmap's pixel memory.
                int bytes = value.getRowBytes() * value.getHeight();

                return bytes;
            }
        };

        threadPool = Executors.newFixedThreadPool(threadCount);
        loadPermits = new Semaphore(threadCount);

        taskQueue = new LinkedList<Runnable>();
        this.taskOrder = (taskOrder == null ? TaskOrder.LIFO : taskOrder);
    }

    /**
     * 添加任务
     *
     * @param runnable 任务
     */
    private synchronized void addTask(Runnable runnable) {
        // Synchronized on the same monitor as nextTask, which guards the LinkedList shared with
        // the loop thread.
        try {
            // 请确保threadHandler已经创建
            if (threadHandler == null) {
                loopReady.acquire();
            }

        } catch (InterruptedException e) {
        }

        taskQueue.add(runnable);
        // One message per added task keeps message and task counts equal; the handler does not
        // read the message's what value.
        threadHandler.sendEmptyMessage(0x110);
    }

    /**
     * 添加图片位图到缓存
     *
     * @param path   图片路径
     * @param bitmap 图片位图
     */
    private void putBitmap(String path, Bitmap bitmap) {
        // Keeps the first bitmap cached for a path; a later decode of the same path is not stored,
        // and callers read back the cached one.
        if (getBitmap(path) == null && bitmap != null) {
            memoryCache.put(path, bitmap);
        }
    }

    /**
     * 获取图片位图
     *
     * @param path 路径
     * @return 图片位图
     */
    public Bitmap getBitmap(String path) {
        return memoryCache.get(path);
    }

    /**
     * 从任务队列取出一个方法
     *
     * @return 任务
     */
    private synchronized Runnable nextTask() {
        Runnable runnable = null;

        if (taskOrder == TaskOrder.FIFO) {
            // FIFO takes the oldest request and LIFO the newest, so under LIFO the image asked for
            // most recently loads first.
            runnable = taskQueue.removeFirst();

        } else if (taskOrder == TaskOrder.LIFO) {
            runnable = taskQueue.removeLast();
        }

        return runnable;
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270. Normal, mirrored and unknown values, and a
     * file that cannot be read, all give 0.
     */
    public int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    degree = 90;
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_180: {
                    degree = 180;
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_270: {
                    degree = 270;
                    break;
                }
            }

        } catch (IOException e) {
        }
        return degree;
    }

    /**
     * 加载图片
     *
     * @param path      图片路径
     * @param imageView 用于显示图片的ImageView组件
     */
    public void displayImage(final String path, final ImageView imageView) {
        // The tag records the latest path asked for this view. The UI handler checks it, so a
        // recycled view does not show an older image that finishes later.
        imageView.setTag(path);

        if (uiHandler == null) {
            // Created lazily on the first call with the no-argument Handler, so it binds to the
            // looper of the thread making that first call.
            uiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ImageTask task = (ImageTask) msg.obj;

                    ImageView imageView = task.imageView;
                    Bitmap bitmap = task.bitmap;
                    String imagePath = task.path;

                    if (imageView.getTag().toString().equals(imagePath)) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            };
        }

        Bitmap bitmap = getBitmap(path);

        if (bitmap != null) {
            ImageTask task = new ImageTask();

            task.bitmap = bitmap;
            task.imageView = imageView;
            task.path = path;

            Message message = Message.obtain();

            message.obj = task;
            // Even a cache hit goes through the handler, so the image is set on the handler's
            // thread after this call returns.
            uiHandler.sendMessage(message);

        } else
        // 读取内存卡图片
        {
            addTask(new Runnable() {
                @Override
                public void run() {
                    try {
                    Size size = computeTargetSize(imageView);

                    int targetWidth = size.width;
                    int targetHeight = size.height;

                    final Bitmap bitmap = decodeSampledBitmap(path, targetWidth, targetHeight);

                    if (null != bitmap) {
                        Matrix matrix = new Matrix();
                        // Rotating by 90 or 270 swaps width and height in the resulting bitmap; at
                        // 0 the matrix leaves the pixels as they are.
                        matrix.postRotate(readPictureDegree(path));

                        Bitmap before = bitmap;
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();

                        Bitmap newBitmap = Bitmap.createBitmap(before, 0, 0, bitmapWidth, bitmapHeight, matrix, true);

                        putBitmap(path, newBitmap);

                        ImageTask task = new ImageTask();

                        // Reads back from the cache, so if another task cached this path first,
                        // that bitmap is the one shown.
                        task.bitmap = getBitmap(path);
                        task.imageView = imageView;
                        task.path = path;

                        Message message = Message.obtain();

                        message.obj = task;
                        uiHandler.sendMessage(message);
                    }

                    } finally {
                    // Released even when decoding returns null or throws. Otherwise the looper would wait on
                    // loadPermits forever.
                    loadPermits.release();
                    }
                }
            });
        }
    }

    /**
     * 图片任务
     */
    private class ImageTask {
        /**
         * Carries one result from a worker to uiHandler; path is compared with the view's tag on
         * delivery.
         */
        ImageView imageView;
        String path;
        Bitmap bitmap;
    }

    /**
     * 图片的期望大小
     */
    private class Size {
        int width;
        int height;
    }

    // 单例
    private static AsyncImageLoader instance;
}
