/*
 * Adds a shared title bar to DbBaseActivity. After each setContentView(int) it looks up the header
 * views by id, and the setters then switch each side between a text button and an image button and
 * set the title. The layout must contain those ids, or findViewById leaves the fields null and the
 * setters throw.
 */
package com.luck.rent.passenger;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HeaderActivity extends DbBaseActivity {

    private ImageButton headerLeftButtonImg;
    private ImageButton headerRightButtonImg;

    private Button headerLeftButton;
    private Button headerRightButton;

    private TextView headerTitleView;
    private RelativeLayout headerButtonLayout;
    private FrameLayout headerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 将Str转型为Int
     *
     * @throws NumberFormatException
     */
    public int getInteger(String str) throws NumberFormatException {
        // Both "" and "-" read as 0, and "42" reads as 42. Other non-numeric text throws
        // NumberFormatException, and null throws NullPointerException.
        if (str.equals("") || str.equals("-"))
            return 0;
        else
            return Integer.valueOf(str);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only this overload refreshes the header fields; setContentView with a View leaves them
        // unchanged.
        lookupHeaderFooter();
    }

    protected void lookupHeaderFooter() {
        headerLayout = (FrameLayout) findViewById(R.id.header);

        headerButtonLayout = (RelativeLayout) findViewById(R.id.headerButtonLayout);

        headerLeftButton = (Button) findViewById(R.id.headerLeftButton);
        headerLeftButtonImg = (ImageButton) findViewById(R.id.headerLeftButtonImg);
        headerRightButton = (Button) findViewById(R.id.headerRightButton);
        headerRightButtonImg = (ImageButton) findViewById(R.id.headerRightButtonImg);

        headerTitleView = (TextView) findViewById(R.id.headerTitleView);
    }

    public void rightBtnClick(View srcView) {

    }

    /**
     * The default left action finishes this screen; subclasses can override it.
     */
    public void leftBtnClick(View srcView) {
        finish();
    }

    public void leftBtnClickFinish(View srcView) {

    }

    /**
     * Hides both controls, so this side stays empty until a later set call makes one visible
     * again.
     */
    public void leftBntGone() {
        headerLeftButton.setVisibility(View.GONE);
        headerLeftButtonImg.setVisibility(View.GONE);
    }

    public void rightBntGone() {
        headerRightButton.setVisibility(View.GONE);
        headerRightButtonImg.setVisibility(View.GONE);
    }

    /**
     * Each side shows at most one of its two controls: setting text hides the image button, and
     * the image setter does the reverse.
     */
    public void setLeftBntText(String text) {
        headerLeftButton.setVisibility(View.VISIBLE);
        headerLeftButton.setText(text);
        headerLeftButtonImg.setVisibility(View.GONE);
    }

    /**
     * Takes a drawable resource id.
     */
    public void setLeftBntImg(int imgId) {
        headerLeftButton.setVisibility(View.GONE);
        headerLeftButtonImg.setVisibility(View.VISIBLE);
        headerLeftButtonImg.setImageResource(imgId);
    }

    public void setRightBntText(String text) {
        headerRightButton.setVisibility(View.VISIBLE);
        headerRightButton.setText(text);
        headerRightButtonImg.setVisibility(View.GONE);
    }

    public void setRightBntImg(int imgId) {
        headerRightButton.setVisibility(View.GONE);
        headerRightButtonImg.setVisibility(View.VISIBLE);
        headerRightButtonImg.setImageResource(imgId);
    }

    public void setActivityHeaderTitle(String title) {
        headerTitleView.setText(title);
    }

    /**
     * Returns whatever text the title currently shows, from either setter.
     */
    public String getActivityHeaderTitle() {
        return headerTitleView.getText().toString();
    }

    public void setActivityHeaderTitle(int resId) {
        headerTitleView.setText(resId);
    }

    public ViewGroup getHeaderLayout() {
        return headerLayout;
    }

    public Button getHeaderLeftButton() {
        return headerLeftButton;
    }

    public Button getHeaderRightButton() {
        return headerRightButton;
    }

    public TextView getHeaderTitleView() {
        return headerTitleView;
    }

    public RelativeLayout getHeaderButtonLayout() {
        return headerButtonLayout;
    }

    public void setHeaderTitleOnclick(View.OnClickListener onClickListener) {
        headerTitleView.setOnClickListener(onClickListener);
    }

    /**
     * The drawables keep their intrinsic size, and a null argument leaves that side empty.
     */
    public void setHeaderTitleCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        headerTitleView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }
}
