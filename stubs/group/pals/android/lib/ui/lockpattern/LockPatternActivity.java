/*
 * A small working replacement for the lock pattern library's screen, which no registry serves.
 * Written from the app's callers only: it keeps the names they use (v, w, y, z, A, B) and answers
 * with the result codes they handle. A pattern is the sequence of the nine dots touched, written
 * as the characters '1'..'9'; here the dots are nine plain buttons built in code.
 */
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class LockPatternActivity extends Activity {

    /** Action: compare the drawn pattern with {@link #y} (and {@link #z}). */
    public static final String v = "group.pals.android.lib.ui.lockpattern.compare_pattern";
    /** Action: draw a new pattern twice; RESULT_OK returns it under {@link #y}. */
    public static final String ACTION_CREATE_PATTERN = "group.pals.android.lib.ui.lockpattern.create_pattern";
    /** int extra in the data of every result: the wrong tries made. */
    public static final String w = "group.pals.android.lib.ui.lockpattern.retry_count";
    /** char[] extra: the pattern to match; in create mode, the pattern returned. */
    public static final String y = "group.pals.android.lib.ui.lockpattern.pattern";
    /** char[] extra: a second pattern (may be empty), answered with {@link #RESULT_SECOND_PATTERN}. */
    public static final String z = "group.pals.android.lib.ui.lockpattern.pattern2";
    /** String extra: the value "sin" means compare with {@link #y} only. */
    public static final String A = "group.pals.android.lib.ui.lockpattern.compare_mode";
    /** String extra: the security question shown on the screen. */
    public static final String B = "group.pals.android.lib.ui.lockpattern.question";

    /** Result when the second pattern was drawn. */
    public static final int RESULT_SECOND_PATTERN = RESULT_FIRST_USER;
    /** Result after {@link #MAX_RETRIES} wrong tries. */
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;
    public static final int MAX_RETRIES = 5;

    private boolean createMode;
    private char[] pattern;
    private char[] pattern2;
    private boolean onlyFirst;
    private int retryCount;
    /** Create mode: the first drawing, waiting for its confirmation; null before it. */
    private String firstDrawing;

    private final StringBuilder current = new StringBuilder();
    private final Button[] dots = new Button[9];
    private TextView statusView;
    private TextView drawnView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        createMode = ACTION_CREATE_PATTERN.equals(intent.getAction());
        pattern = intent.getCharArrayExtra(y);
        pattern2 = intent.getCharArrayExtra(z);
        if (pattern == null) {
            pattern = new char[0];
        }
        if (pattern2 == null) {
            pattern2 = new char[0];
        }
        onlyFirst = "sin".equals(intent.getStringExtra(A));
        String question = intent.getStringExtra(B);

        // Any way of leaving without an answer is a cancel that still carries the retry count.
        setResult(RESULT_CANCELED, resultData());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(32, 32, 32, 32);

        if (!createMode && question != null && question.length() > 0) {
            TextView questionView = new TextView(this);
            questionView.setText(question);
            questionView.setGravity(Gravity.CENTER);
            root.addView(questionView);
        }

        statusView = new TextView(this);
        statusView.setGravity(Gravity.CENTER);
        root.addView(statusView);

        drawnView = new TextView(this);
        drawnView.setGravity(Gravity.CENTER);
        root.addView(drawnView);

        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER);
            for (int col = 0; col < 3; col++) {
                final int index = row * 3 + col;
                Button dot = new Button(this);
                dot.setText(String.valueOf((char) ('1' + index)));
                dot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        touch(index);
                    }
                });
                dots[index] = dot;
                line.addView(dot);
            }
            root.addView(line);
        }

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        Button clear = new Button(this);
        clear.setText("Borrar");
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearDrawing();
            }
        });
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        actions.addView(clear);
        actions.addView(ok);
        root.addView(actions);

        setContentView(root);
        statusView.setText(createMode ? "Dibuja un patrón nuevo" : "Dibuja tu patrón");
        clearDrawing();
    }

    /** Each dot is touched at most once per drawing. */
    private void touch(int index) {
        current.append((char) ('1' + index));
        dots[index].setEnabled(false);
        drawnView.setText(current.toString());
    }

    private void clearDrawing() {
        current.setLength(0);
        for (Button dot : dots) {
            dot.setEnabled(true);
        }
        drawnView.setText("");
    }

    private void submit() {
        if (current.length() == 0) {
            statusView.setText("Toca los puntos del patrón");
            return;
        }
        String drawn = current.toString();
        clearDrawing();
        if (createMode) {
            if (firstDrawing == null) {
                firstDrawing = drawn;
                statusView.setText("Dibuja el patrón otra vez para confirmarlo");
            } else if (firstDrawing.equals(drawn)) {
                Intent data = resultData();
                data.putExtra(y, drawn.toCharArray());
                setResult(RESULT_OK, data);
                finish();
            } else {
                firstDrawing = null;
                statusView.setText("Los patrones no coinciden. Dibuja un patrón nuevo");
            }
            return;
        }
        char[] entered = drawn.toCharArray();
        if (Arrays.equals(entered, pattern)) {
            setResult(RESULT_OK, resultData());
            finish();
        } else if (!onlyFirst && pattern2.length > 0 && Arrays.equals(entered, pattern2)) {
            setResult(RESULT_SECOND_PATTERN, resultData());
            finish();
        } else {
            retryCount++;
            if (retryCount >= MAX_RETRIES) {
                setResult(RESULT_FAILED, resultData());
                finish();
            } else {
                setResult(RESULT_CANCELED, resultData());
                statusView.setText("Patrón incorrecto (" + retryCount + "/" + MAX_RETRIES + ")");
            }
        }
    }

    private Intent resultData() {
        Intent data = new Intent();
        data.putExtra(w, retryCount);
        return data;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, resultData());
        finish();
    }
}
