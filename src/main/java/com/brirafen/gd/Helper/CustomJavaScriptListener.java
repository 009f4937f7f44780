package com.brirafen.gd.Helper;

// 웹뷰와 앱 통신을 위한 인터페이스
public interface CustomJavaScriptListener {

    /**
     * onCallFromJavaScript receives from the page, and callToJavaScript sends toward it.
     */
    public void onCallFromJavaScript(String param);
    public void callToJavaScript(String param);
}
