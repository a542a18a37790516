/*
 * Declares the JNI entry points of the native game engine for startup, lifecycle, rendering,
 * input, assets and ads, and loads the libraries they bind to. Loading sits in the static
 * initializer, so the first use of the class loads both libraries before any native method can
 * run.
 */
package jp.dorrovel.planetofgreen;

import android.content.Context;

import com.tapjoy.Tapjoy;

public class NDKManager {

    static {
    	// The Tapjoy library loads before libgreenplanet.so; an UnsatisfiedLinkError here fails
    	// class initialization, and every native call fails after it.
    	Tapjoy.loadSharedLibrary();
        System.loadLibrary( "greenplanet" );
    }
    
    // ゲームエンジン初期化
	public static native void NDKManagerInit();
	// アプリケーションバージョン設定
	public static native void SetAppVersionString(String version);
	// Tapjoy設定
	public static native void SetTapjoyEnabled(Context context);
	
	// ゲームライフサイクルメソッド
	public static native void AppLoad(int width, int height, float adfacure, int deviceresw, int deviceresh);
	public static native void AppReload();
	public static native void AppUnload();
	public static native void AppUpdate(float rate);
	public static native void AppRender();
	public static native void AppResize(int width, int height);
	public static native void AppResume();
	public static native void AppSuspend();

	// アセットのロード、ローカルのパスを教える
	public static native void AppResourcePath(String path);
    public static native void AppEffectCut();
    
    public static native void AppKeyDown(char key);
    public static native void AppKeyUp(char key);
    public static native void AppTouchBack();
    public static native void AppMouseWheel(float y);
    public static native void AppTouchBegan(long touchId, float x, float y);
    public static native void AppTouchMoved(long touchId, float x, float y);
    public static native void AppTouchEnded(long touchId, float x, float y);
    public static native void AppTouchCancelled(long touchId, float x, float y);
	public static native void AppDropFile(String path);
	public static native void AppSetLanguage(String language);

    public static native void AppOnDestroy();
    public static native void AppAddAdBannerRect(int l, int t, int r, int b);

}
