/*
 * Shows the signed-in user's past feedback messages as a scrolling list and sends new ones. When
 * the view is set up, a Volley GET keyed by the session id runs. Each returned object is added to
 * feedBackMessageList unless its id is already there, and the container is then rebuilt from that
 * whole list. Sending runs an HttpURLConnection POST on a plain thread. On HTTP 200 it goes back
 * to the UI thread to clear the input and fetch the list again. Both network paths check getView()
 * before touching views, since the screen may already be gone when they answer.
 */
package com.mivafen.ats.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.mivafen.ats.R;
import com.mivafen.ats.api.ApiKeys;
import com.mivafen.ats.api.ApiRequests;
import com.mivafen.ats.models.CurrentUser;
import com.mivafen.ats.models.FeedBackMessage;
import com.mivafen.ats.widgets.MyTextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsFragment extends BaseFragment
{
    private final int layout = R.layout.fragment_contact_us;

    private LinearLayout layoutContainer;
    private EditText fragmentContactUsEditTextMessage;
    private View progressBar;
    /**
     * Collects messages across every fetch and is never cleared, so the id check in
     * addFeedBackToList keeps a refresh from adding the same message twice. The container always
     * shows the whole list.
     */
    private List<FeedBackMessage> feedBackMessageList;
    private ScrollView scrollView;

    @Override
    protected int getFragmentLayout()
    {
        return layout;
    }

    public static BaseFragment newInstance()
    {
        return new ContactUsFragment();
    }

    @Override
    protected void attachFragmentsViews(View view)
    {
        layoutContainer = view.findViewById(R.id.fragmentContactUsLayoutItemsContainer);
        fragmentContactUsEditTextMessage = view.findViewById(R.id.fragmentContactUsEditTextMessage);
        LinearLayout linearLayout = view.findViewById(R.id.fragmentContactUsEditTextAndButton);


        // The send row is sized to 8% of the display height. For example, a 1920 px tall display
        // gives (int)(1920 * 0.08) = (int)153.6 = 153 px.
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        int height = d.getHeight();
        linearLayout.getLayoutParams().height = (int) (height * 0.08);

        scrollView = view.findViewById(R.id.fragmentContactUsScrollView);

        // Created here, before initFragmentsViews starts the first fetch that fills it.
        feedBackMessageList = new ArrayList<>();
    }

    @Override
    protected void initFragmentsViews(View view)
    {
        view.findViewById(R.id.fragmentContactUsButtonSend).setOnClickListener(this);

        progressBar = view.findViewById(R.id.fragmentContactUsProgressBar);

        // First load of the list, made as soon as the progress bar reference exists, because
        // getFeedbackBodies shows it right away.
        getFeedbackBodies();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.fragmentContactUsButtonSend:
                String message = fragmentContactUsEditTextMessage.getText().toString();

                // Only the exact empty string is rejected; a message of spaces alone is still
                // posted.
                if (!"".equals(message))
                {
                    postFeedback(message);
                } else
                {
                    showToast("Please enter message");
                }

                // The keyboard is hidden whether the message was sent or refused.
                hideKeyboard();
                break;
        }
    }

    private void getFeedbackBodies()
    {
        progressBar.setVisibility(View.VISIBLE);

        String sessionId = CurrentUser.getInstance(getActivity())
                .getSessionId();

        // A new request queue is built on every call, including each refresh after a successful
        // post; it is stopped once its one request is answered.
        final RequestQueue requestQueue = Volley.newRequestQueue(getActivity());

        JSONArray jsonArray = new JSONArray();

        // GET request with the session id appended directly to the URL; the empty JSONArray is
        // passed as the request body argument.
        JsonArrayRequest jsObjRequest = new JsonArrayRequest
                (Request.Method.GET, ApiRequests.GET_REQUEST_FEEDBACK + sessionId, jsonArray, new Response.Listener<JSONArray>()
                {

                    @Override
                    public void onResponse(JSONArray response)
                    {
                        requestQueue.stop();
                        // The user may have left the screen while the list was on its way.
                        if (getView() == null) return;
                        for ( int i = 0; i < response.length(); i++ )
                        {

                            // An element missing any of the four keys throws here and is skipped;
                            // the remaining elements are still read.
                            try
                            {
                                JSONObject jsonObject = response.getJSONObject(i);

                                String feedbackDate = jsonObject.getString(ApiKeys.FEEDBACK_DATE);
                                String feedbackBody = jsonObject.getString(ApiKeys.FEEDBACK_BODY);
                                String feedbackId = jsonObject.getString(ApiKeys.FEEDBACK_ID);
                                String feedbackSubject = jsonObject.getString(ApiKeys.FEEDBACK_SUBJECT);

                                addFeedBackToList(feedbackDate, feedbackBody, feedbackId, feedbackSubject);

                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        progressBar.setVisibility(View.GONE);

                        // Rebuilt from the full list, not just this response, so rows from earlier
                        // fetches stay.
                        updateItemsContainer();

                    }
                }, new Response.ErrorListener()
                {

                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        requestQueue.stop();
                        if (getView() == null) return;
                        progressBar.setVisibility(View.GONE);

                        // Other Volley errors only hide the progress bar, with no message to the
                        // user.
                        if (error instanceof NoConnectionError)
                        {
                            Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });

        requestQueue.add(jsObjRequest);

    }

    private void postFeedback(String feedbackBody)
    {
        String sessionId = CurrentUser.getInstance(getActivity())
                .getSessionId();
        // Kept for the worker thread: getActivity() is null there once the user has left.
        final Activity activity = getActivity();

        final JSONObject jsonParameters = new JSONObject();

        try
        {
            // If a put fails, the exception is printed and the POST still goes out with whatever
            // fields were stored.
            jsonParameters.put(ApiKeys.POST_REQUEST_SESSION_ID, sessionId);
            jsonParameters.put(ApiKeys.POST_FEEDBACK_BODY, feedbackBody);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The blocking HttpURLConnection work runs off the main thread; results reach views only
        // through runOnUiThread.
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                String jsonUrl = ApiRequests.POST_REQUEST_FEEDBACK;
                String json = jsonParameters.toString();

                try
                {
                    URL url = new URL(jsonUrl);
                    HttpURLConnection connection =(HttpURLConnection)url.openConnection();

                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type","application/json");
                    connection.setRequestProperty("Accept","application/json");
                    connection.setRequestMethod("POST");
                    // Headers and method must be set before connect(); the body is then written
                    // through getOutputStream.
                    connection.connect();

                    OutputStream outputStream = connection.getOutputStream();
                    final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream,"UTF-8"));
                    writer.write(json);



                    writer.close();
                    outputStream.close();

                    // For status codes of 400 and above, getInputStream throws IOException, so
                    // those responses end in the catch below that shows the no-connection toast.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));

                    int read;
                    StringBuffer stringBuffer = new StringBuffer();
                    try {
                        // Drains the response one char at a time until -1.
                        while ((read = reader.read()) != -1) {
                            stringBuffer.append((char)read);
                        }
                    } catch (IOException e)
                    {
                        // a failed read just ends the response body; the reader is closed below
                    } finally {
                        try {
                            reader.close();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Only exactly 200 counts as success; other 2xx or 3xx codes do nothing
                    // visible.
                    int responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK)
                    {
                        // Posted through the saved activity, because this code runs on the worker
                        // thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (getView() == null) return;
                                fragmentContactUsEditTextMessage.setText("");

                                // Refetches the list; only messages with new ids are added, and
                                // the container is rebuilt.
                                getFeedbackBodies();

                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });

                    }

                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    // Every I/O failure, including a server error status, is reported as no
                    // internet connection.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "No internet connection", Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                    e.printStackTrace();
                }

            }
        };

        // A new thread is started for each send, so sends made in quick succession run in
        // parallel.
        Thread mThread = new Thread(runnable);
        mThread.start();
    }

    private void updateItemsContainer()
    {
        // Cleared first so that rebuilding from the full list does not show any row twice.
        layoutContainer.removeAllViews();

        for (FeedBackMessage feedBackMessage : feedBackMessageList)
        {
            addItemToContainer(feedBackMessage.getFeedBackDate(), feedBackMessage.getFeedBackBody());
        }
    }

    /**
     * Builds one row: a date line, the body text and a 1 px divider, stacked vertically and added
     * to the end of the container.
     */
    private void addItemToContainer(String feedbackDate, String feedbackBody)
    {
        // Turns a value with a T between date and time into the space-separated form that the
        // parser below expects.
        String feedbackDateCopy = feedbackDate.replace('T', ' ');

        Date date = new Date();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try
        {
            // If parsing fails, date keeps its initial value, the current time.
            // SimpleDateFormat.parse reads only the leading part, so trailing text such as
            // fractions of a second is ignored.
            date = df.parse(feedbackDateCopy);
        } catch (ParseException e) {}

        // Output has a two-digit day, the full month name in the default locale, the year and
        // 24-hour time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm");
        String newFeedBackDate = simpleDateFormat.format(date);

        MyTextView myTextViewContactUsDate = new MyTextView(getActivity());
        MyTextView myTextViewContactUsBody = new MyTextView(getActivity());

        myTextViewContactUsDate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        myTextViewContactUsBody.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        myTextViewContactUsDate.setText(newFeedBackDate);
        myTextViewContactUsBody.setText(feedbackBody);

        myTextViewContactUsDate.setPadding(5, 5, 5, 0);
        myTextViewContactUsBody.setPadding(5, 5, 5, 5);

        myTextViewContactUsBody.setTextColor(Color.BLACK);
        myTextViewContactUsDate.setTextColor(getResources().getColor(R.color.contactUsFragmentDateColor));



        LinearLayout linearLayoutForText = new LinearLayout(getActivity());

        linearLayoutForText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        linearLayoutForText.setOrientation(LinearLayout.VERTICAL);

        View line = new View(getActivity());
        line.setBackgroundColor(getResources().getColor(R.color.contactUsFragmentBottomLineColor));
        // The divider is 1 px high and fills the row width.
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        linearLayoutForText.addView(myTextViewContactUsDate);
        linearLayoutForText.addView(myTextViewContactUsBody);
        linearLayoutForText.addView(line);


        // Horizontal padding is set on the wrapper, so the date, body and divider are all inset by
        // 10 px.
        linearLayoutForText.setPadding(10, 0, 10, 0);

        layoutContainer.addView(linearLayoutForText);
    }

    /**
     * Adds the message only if no stored message has the same id. The whole list is scanned each
     * time, so the first copy of an id wins and a later copy is dropped even if its text differs.
     */
    private void addFeedBackToList(String feedbackDate, String feedbackBody, String feedbackId, String feedbackSubject)
    {
        boolean isHere = false;

        for (FeedBackMessage feedBackMessage : feedBackMessageList)
        {
            if (feedBackMessage.getFeedBackId().equals(feedbackId))
            {
                isHere = true;
            }
        }

        if (!isHere)
        {
            feedBackMessageList.add(new FeedBackMessage(feedbackDate, feedbackBody, feedbackId, feedbackSubject));
        }
    }
}
