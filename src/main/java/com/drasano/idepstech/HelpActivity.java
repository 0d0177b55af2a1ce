/*
 * Shows a help screen with a PDF from the app assets and three question tabs. The intent extra
 * type picks the document: 0 or absent loads the help guide, and any other value loads the
 * agreement. Each comes in a Chinese or English copy, chosen by MultiLanguageUtil.isChinese.
 * Tapping a question tab calls changeUi, which moves the tab underline and swaps the answer text,
 * starting on tab 1. onDestroy recycles the PDF view before the activity is torn down.
 */
package com.drasano.idepstech;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.drasano.idepstech.utils.MultiLanguageUtil;

public class HelpActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvProblem1, tvProblem2, tvProblem3, tvExplain1, tvExplain2;
    private RelativeLayout layoutExplain1, layoutExplain2;
    private View head1Line, head2Line, head3Line, explainLine;
    /**
     * 0 selects the help PDF and any other value the agreement; read from the intent in onCreate.
     */
    private int type = 0;
    private PDFView pdfView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setStateBarShow(false);
        type = getIntent().getIntExtra("type", 0);
        // initView must run first because loadPdf uses the pdfView it looks up.
        initView();
        loadPdf();
    }

    private void loadPdf() {
        String filePath = "";
        boolean isChinese = MultiLanguageUtil.isChinese(this);
        // Example: type 0 on a Chinese locale loads help_chinese.pdf; type 1 on any other locale
        // loads depstech_agreement_en.pdf.
        if (type == 0) {
            filePath = isChinese ? "help_chinese.pdf" : "help_english.pdf";
        } else {
            filePath = isChinese ? "depstech_agreement_ch.pdf" : "depstech_agreement_en.pdf";
        }
        // Opens at the first page with a spacing of 10 between pages, no scroll handle,
        // annotations drawn and pages fitted to the view width; the page, load and error listeners
        // do nothing.
        pdfView.fromAsset(filePath)
                .defaultPage(0)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                    }
                })
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int pageCount) {
                    }
                })
                .onPageError(new OnPageErrorListener() {
                    @Override
                    public void onPageError(int page, Throwable throwable) {
                    }
                })
                .scrollHandle(null)
                .spacing(10)
                .enableAnnotationRendering(true)
                .pageFitPolicy(FitPolicy.WIDTH)
                .load();
    }

    private void initView() {
        pdfView = findViewById(R.id.pdfView);
        findViewById(R.id.btn_return).setOnClickListener(this);
        head1Line = findViewById(R.id.view_head1);
        head2Line = findViewById(R.id.view_head2);
        head3Line = findViewById(R.id.view_head3);
        explainLine = findViewById(R.id.view_line_explain);

        tvProblem1 = findViewById(R.id.tv_question1);
        tvProblem1.setOnClickListener(this);
        tvProblem2 = findViewById(R.id.tv_question2);
        tvProblem2.setOnClickListener(this);
        tvProblem3 = findViewById(R.id.tv_question3);
        tvProblem3.setOnClickListener(this);
        //不同类型问题的解释说明
        layoutExplain1 = findViewById(R.id.layout_explain1);
        layoutExplain2 = findViewById(R.id.layout_explain2);
        tvExplain1 = findViewById(R.id.tv_question_explain1);
        tvExplain2 = findViewById(R.id.tv_question_explain2);
        // Starts on tab 1 so the underline and answer text are set before any tap.
        changeUi(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return: {
                finish();
                break;
            }
            case R.id.tv_question1: {
                changeUi(1);
                break;
            }
            case R.id.tv_question2: {
                changeUi(2);
                break;
            }
            case R.id.tv_question3: {
                changeUi(3);
                break;
            }
        }
    }

    /**
     * targetId 1 to 3 picks the tab; any other value shows tab 3's answer text with no underline.
     * The explanation divider and the second explanation block show only for tab 1, and
     * layoutExplain1 is never changed here.
     */
    private void changeUi(int targetId) {
        head1Line.setVisibility(targetId == 1 ? View.VISIBLE : View.INVISIBLE);
        head2Line.setVisibility(targetId == 2 ? View.VISIBLE : View.INVISIBLE);
        head3Line.setVisibility(targetId == 3 ? View.VISIBLE : View.INVISIBLE);

        explainLine.setVisibility(targetId == 1 ? View.VISIBLE : View.INVISIBLE);
        layoutExplain2.setVisibility(targetId == 1 ? View.VISIBLE : View.INVISIBLE);
        tvExplain1.setText(targetId == 1 ? getResources().getString(R.string.txt_help_answer_1_1) : (targetId == 2 ?
                getResources().getString(R.string.txt_help_answer_2) : getResources().getString(R.string.txt_help_answer_3)));
        // This text never changes; its block is visible only on tab 1.
        tvExplain2.setText(getString(R.string.txt_help_answer_1_2));
    }

    @Override
    protected void onDestroy() {
        // Releases the PDF view's rendering resources before super.onDestroy.
        pdfView.recycle();
        super.onDestroy();
    }
}
