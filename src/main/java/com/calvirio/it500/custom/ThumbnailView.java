/*
 * A collapsible panel. It inflates its layout into itself, reads title and HTML content from XML
 * attributes, and shows or hides the content each time the title row is clicked, switching the
 * indicator between "+" and "-".
 */
package com.calvirio.it500.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvirio.it500.activity.R;

public class ThumbnailView extends LinearLayout implements View.OnClickListener{

    private RelativeLayout rlTitle;
    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvImg;

    /**
     * Records what onClick last did and starts false. The first click therefore always shows the
     * content and sets "-", whatever the layout's initial visibility.
     */
    private boolean currentVisibility = false;

    
    public ThumbnailView(Context context) {
        super(context);
        init(null, 0);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Inflating with this as the root attaches the children to this view, which lets the
        // findViewById calls below find them.
        inflate(getContext(), R.layout.thumbnail_view,this);
        rlTitle = (RelativeLayout)findViewById(R.id.rl_title);
        tvTitle = (TextView)findViewById(R.id.tv_title);
        tvContent = (TextView)findViewById(R.id.tv_content);
        tvImg = (TextView)findViewById(R.id.tv_img);
        rlTitle.setOnClickListener(this);
        // defStyle is passed as the default style attribute, with no default style resource.
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ThumbnailView, defStyle, 0);

        String title = typedArray.getString(R.styleable.ThumbnailView_titleText);
        setTitleText(title);


        String  content = typedArray.getString(R.styleable.ThumbnailView_contentText);
        if (content != null) {
            setContentText(content);
        }
        // Recycled only after both attributes are read. The TypedArray must not be used after
        // this.
        typedArray.recycle();

    }

    @Override
    public void onClick(View v) {
        if(currentVisibility){
            tvImg.setText("+");
            currentVisibility = false;
            tvContent.setVisibility(View.GONE);
        }else{
            tvImg.setText("-");
            currentVisibility = true;
            tvContent.setVisibility(View.VISIBLE);
        }
    }

    public void setTitleText(String title) {
        tvTitle.setText(title);
    }

    /**
     * Every exact "<p>" and "<li>" opening tag gets a white-text style, and the whole string is
     * wrapped in one more styled paragraph. For example, "<p>A</p>" becomes a styled p containing
     * a styled p with A. Tags that already carry attributes are left unstyled. A null argument
     * throws.
     */
    public void setContentText(String html) {
        String htmlPStart = "<p style=\"color: #ffffff;\">";
        String replacedP = html.replace("<p>", htmlPStart);
        String htmlLiStart = "<li style=\"color: #ffffff;\">";
        String fullHtml = htmlPStart + replacedP.replace("<li>", htmlLiStart) + "</p>";
        tvContent.setText(Html.fromHtml(fullHtml));
    }
}
