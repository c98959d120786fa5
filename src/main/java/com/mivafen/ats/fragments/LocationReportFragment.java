/*
 * Lets the user choose a vehicle and a start and end date-time, then opens the location points
 * report for that choice. The vehicle comes back from LocationReportVehiclesListFragment through
 * onVehicleChooser. Each date field opens a date picker followed by a time picker, and
 * DatePickerIndex, set when the picker opens, decides whether startDate or endDate changes. Both
 * Date objects are changed in place and redrawn after each pick and on resume. The toolbar button
 * checks that a vehicle is chosen, then passes the id, the name and both dates, formatted by
 * date2strdata, to LocationReportLocationPointsFragment.
 */
package com.mivafen.ats.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.mivafen.ats.R;
import com.mivafen.ats.widgets.MyTextView;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LocationReportFragment extends BaseFragment
        implements LocationReportVehiclesListFragment.ChooseVehicleInterface,
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener
{
    private final int layout = R.layout.fragment_location_report;
    private final static String TAG = "LocationReportFragment";


    private MyTextView fragmentLocationReportTextViewSelectVehicle;
    private MyTextView fragmentLocationReportTextViewStartDate;
    private MyTextView fragmentLocationReportTextViewEndDate;
    private int DatePickerIndex = 0;//0 start 1 end
    /**
     * Current year, captured in onCreate; it is read only by the year comparison in date2strshow.
     */
    private int dateYear = 0;
    private Date startDate = new Date();
    private Date endDate = new Date();

    /**
     * These strings are filled by onDateSet and onTimeSet. The visible ones are the input to
     * setStartOrEndDateText.
     */
    private String szStartDate = null;
    private String szStartTime = null;
    private String szEndDate = null;
    private String szEndTime = null;
    private String szVisibleStartDate = null;
    private String szVisibleStartTime = null;
    private String szVisibleEndDate = null;
    private String szVisibleEndTime = null;

    /**
     * An empty string means no vehicle is chosen; initFragmentsViews and the toolbar check both
     * test it.
     */
    private String vehicleId = "";

    private String vehicleName;
    /**
     * Stays true until the first onResume; it picks the year offset used in
     * setDateTimeIntoTextView.
     */
    private Boolean isFirstSet = true;

    @Override
    protected int getFragmentLayout()
    {
        return layout;
    }

    public static BaseFragment newInstance()
    {
        return new LocationReportFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The start defaults to today at 00:00, keeping the current seconds and milliseconds.
        // endDate stays at the moment the fragment was created.
        startDate.setHours(0);
        startDate.setMinutes(0);

        dateYear = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.YEAR);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachFragmentsViews(View view)
    {
        fragmentLocationReportTextViewSelectVehicle = view.findViewById(R.id.fragmentLocationReportTextViewSelectVehicle);
        fragmentLocationReportTextViewStartDate = view.findViewById(R.id.fragmentLocationReportTextViewStartDate);
        fragmentLocationReportTextViewEndDate = view.findViewById(R.id.fragmentLocationReportTextViewEndDate);
    }

    @Override
    protected void initFragmentsViews(View view)
    {
        // Shows the stored vehicle again when the view is rebuilt, for example after coming back
        // from the vehicle list.
        if(!"".equals(vehicleId))
            fragmentLocationReportTextViewSelectVehicle.setText(vehicleName);
        setDateIntoTextView(fragmentLocationReportTextViewStartDate,startDate);
        setDateIntoTextView(fragmentLocationReportTextViewEndDate,endDate);

        view.findViewById(R.id.fragmentLocationReportLayoutSelectVehicle).setOnClickListener(this);
        fragmentLocationReportTextViewStartDate.setOnClickListener(this);
        fragmentLocationReportTextViewEndDate.setOnClickListener(this);

        // The report button lives in the activity's toolbar, so it is found through the activity,
        // not the fragment view.
        getActivity().findViewById(R.id.textViewToolbarButton).setOnClickListener(this);
    }

    @Override
    public void onResume()
    {
        // Redraws both dates and the vehicle name each time the fragment resumes, so values set
        // while the view was away appear.
        if(startDate != null)
        {
            setDateIntoTextView(fragmentLocationReportTextViewStartDate, startDate);
        }
        if (endDate != null)
        {
            setDateIntoTextView(fragmentLocationReportTextViewEndDate, endDate);
        }
        if(!"".equals(vehicleName) && vehicleName != null)
            fragmentLocationReportTextViewSelectVehicle.setText(vehicleName);
        isFirstSet = false;


        super.onResume();
    }


    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.fragmentLocationReportLayoutSelectVehicle:
                // This fragment is registered as the callback before the swap, so the selection
                // returns through onVehicleChooser.
                LocationReportVehiclesListFragment instance = LocationReportVehiclesListFragment.getInstance();
                instance.setChooseVehicleInterface(this);
                replaceFragment(instance);
                break;
            case R.id.fragmentLocationReportTextViewStartDate:

                showDateTimePicker(0);

                break;
            case R.id.fragmentLocationReportTextViewEndDate:

                showDateTimePicker(1);

                break;
            case R.id.textViewToolbarButton:
                // Without a vehicle a toast is shown and nothing opens.
                if (vehicleId == null || vehicleId.length() == 0)
                {
                    Toast.makeText(getContext(), "Rapor al\u0131nacak arac\u0131 se\u00e7mediniz.", Toast.LENGTH_LONG).show();

                } else
                {
                    LocationReportLocationPointsFragment instance2 = LocationReportLocationPointsFragment.getInstance();
                    instance2.setVehicleId(vehicleId);
                    instance2.setVehicleName(vehicleName);
                    // Both dates are passed as strings in the form date2strdata builds.
                    instance2.setStartDate(date2strdata(startDate));
                    instance2.setEndDate(date2strdata(endDate));

                    replaceFragment(instance2);
                }

                break;

        }

    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day)
    {
        Log.d(TAG,"onDateSet: " + year);
        // The calendar starts at the current moment, so the chosen day keeps the current clock
        // time until onTimeSet replaces the hour and minute.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(year, month, day);

        if(DatePickerIndex == 0)
        {
            // Only the Date chosen by DatePickerIndex changes; the other keeps its value.
            startDate.setTime(calendar.getTimeInMillis());

            //yyyy-MM-dd
            szStartDate = String.format("%s-%s-%s",year,month,day);
            //dd.MM.yyyy
            szVisibleStartDate = String.format("%s.%s.%s",day,month,year);
            Log.d("onDateSet.startDate",calendar.getTimeInMillis() + " ");
        }
        else
        {
            endDate.setTime(calendar.getTimeInMillis());

            szEndDate = String.format("%s-%s-%s",year,month,day);
            szVisibleEndDate = String.format("%s.%s.%s",day,month,year);
            Log.d("onDateSet.endDate",endDate.getYear() + " ");
        }
        setDateIntoTextView(fragmentLocationReportTextViewStartDate,startDate);
        setDateIntoTextView(fragmentLocationReportTextViewEndDate,endDate);
        // The time picker always opens at 00:00 in 24-hour mode. Its result goes to onTimeSet,
        // which reads the same DatePickerIndex.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), this, 0,0, true);

        timePickerDialog.show();
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute)
    {

        Log.d(TAG,"onTimeSet: ");
        if(DatePickerIndex == 0)
        {
            startDate.setHours( hourOfDay );
            startDate.setMinutes(minute);

            // The hour is padded to two digits. For example, hour 9 and minute 30 give 09:30:00
            // here and 09:30 for the visible string.
            szStartTime = String.format( "%s:%s:00",
                    hourOfDay < 10 ? String.format("0%s",hourOfDay) : hourOfDay,
                    minute == 0 ? "00" : minute
            );


            szVisibleStartTime = String.format( "%s:%s",
                    hourOfDay < 10 ? String.format("0%s",hourOfDay) : hourOfDay,
                    minute == 0 ? "00" : minute
            );

        }
        else
        {
            // setHours and setMinutes keep the date picked earlier and any seconds already in
            // endDate.
            endDate.setHours( hourOfDay );
            endDate.setMinutes(minute);

            szEndTime = String.format( "%s:%s:00",
                    hourOfDay < 10 ? String.format("0%s",hourOfDay) : hourOfDay,
                    minute == 0 ? "00" : minute
            );

            szVisibleEndTime = String.format( "%s:%s",
                    hourOfDay < 10 ? String.format("0%s",hourOfDay) : hourOfDay,
                    minute == 0 ? "00" : minute
            );

        }

        setDateIntoTextView(fragmentLocationReportTextViewStartDate,startDate);
        setDateIntoTextView(fragmentLocationReportTextViewEndDate,endDate);
    }

    private void showDateTimePicker(int index)
    {
        // Stored before the dialog opens, because the date and time callbacks do not say which
        // field started them.
        DatePickerIndex = index;

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

        DatePickerDialog datePickerDialog =  new DatePickerDialog(getContext(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The dialog itself is the click listener, so the positive button runs its own date
        // handling, which calls onDateSet; negative closes it without a call.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Se\u00e7", datePickerDialog);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "\u0130ptal", datePickerDialog);

        datePickerDialog.show();
    }
    private String convertDateToString(Date date)
    {
        // Formats as year-month-day and 24-hour time with seconds, with every part zero-padded.
        SimpleDateFormat simpleDateFormat_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String szStr = simpleDateFormat_.format(date);
        Log.d("convertDateToString" , szStr);
        return szStr;
    }

    private void setDateTimeIntoTextView(MyTextView myTextViewDate, Date date)
    {
        // The year shown is the calendar year minus 0 before the first onResume and minus 1900
        // after it.
        int tmpVal = isFirstSet ? 0 : 1900;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            DateTimeFormatter instance = DateTimeFormatter.ofPattern("dd MMMM yyyy, HH:mm");
            Calendar calendar1 = Calendar.getInstance(TimeZone.getDefault());
            calendar1.setTime(date);
            LocalDateTime localDateTime = LocalDateTime.of(calendar1.get(Calendar.YEAR) - tmpVal, calendar1.get(Calendar.MONTH)+1, calendar1.get(Calendar.DAY_OF_MONTH), calendar1.get(Calendar.HOUR_OF_DAY), calendar1.get(Calendar.MINUTE));

            myTextViewDate.setText(localDateTime.format(instance));
        }
        else
        {
            Log.d("setDateInto","\u015furdan da yak");

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy, HH:mm");
            String s = simpleDateFormat.format(date);
            myTextViewDate.setText(s);
        }
    }

    private void setDateIntoTextView(MyTextView myTextViewDate, Date date)
    {
        myTextViewDate.setText(date2strshow(date));
    }

    private void setStartOrEndDateText(MyTextView myTextViewDate,boolean startDate)
    {

        // Joins the visible date and time strings; a field not set yet prints as null.
        String date = startDate ? szVisibleStartDate : szVisibleEndDate;
        String time = startDate ? szVisibleStartTime : szVisibleEndTime;

        myTextViewDate.setText(String.format("%s %s", date,time));

    }

    @Override
    public void onVehicleChooser(String vehicleId, String plateNumber)
    {
        // The vehicle list is popped first, then the choice is stored. If the view is not ready
        // yet, setVehicle only keeps the values and onResume shows the name later.
        getActivity().onBackPressed();


        setVehicle(vehicleId,plateNumber);
    }

    public void setVehicle(String vehicleId, String vehicleName)
    {
        this.vehicleId = vehicleId;
        this.vehicleName = vehicleName;

        // The text view is null before attachFragmentsViews runs, so only the fields are updated
        // then.
        if(fragmentLocationReportTextViewSelectVehicle != null)
        {
            fragmentLocationReportTextViewSelectVehicle.setText(vehicleName);
        }

    }

    /**
     * Builds day.month.year hour:minute for display. Day and month are not padded, while hour and
     * minute are. For example, day 5 of the third month at 9:07 gives 5.3, then the year and
     * 09:07.
     */
    private String date2strshow(Date date)
    {
        String szDate;

        Calendar calendar1 = Calendar.getInstance(TimeZone.getDefault());

        calendar1.setTime(date);

        String szHour = calendar1.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + calendar1.get(Calendar.HOUR_OF_DAY) : calendar1.get(Calendar.HOUR_OF_DAY)+"";
        String szMinute = calendar1.get(Calendar.MINUTE) < 10 ? "0" + calendar1.get(Calendar.MINUTE) : calendar1.get(Calendar.MINUTE)+"";
        // Both branches give the same plain year digits.
        String szYear = calendar1.get(Calendar.YEAR) > dateYear ? String.format("%s",calendar1.get(Calendar.YEAR)) : String.format("%s",calendar1.get(Calendar.YEAR));

        szDate = String.format("%s.%s.%s %s:%s",calendar1.get(Calendar.DATE),calendar1.get(Calendar.MONTH)+1, szYear,szHour,szMinute);

        calendar1.clear();
        Log.d("date2strshow",szDate);
        return  szDate;
    }

    /**
     * Builds year-month-day hour:minute with an unpadded month and day. For example, day 5 of the
     * third month at 9:07 gives the year followed by -3-5 09:07.
     */
    private String date2strdata(Date date)
    {
        String szDate;

        Calendar calendar1 = Calendar.getInstance(TimeZone.getDefault());

        calendar1.setTime(date);

        String szHour = calendar1.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + calendar1.get(Calendar.HOUR_OF_DAY) : calendar1.get(Calendar.HOUR_OF_DAY)+"";
        String szMinute = calendar1.get(Calendar.MINUTE) < 10 ? "0" + calendar1.get(Calendar.MINUTE) : calendar1.get(Calendar.MINUTE)+"";

        szDate = String.format("%s-%s-%s %s:%s", calendar1.get(Calendar.YEAR),calendar1.get(Calendar.MONTH)+1, calendar1.get(Calendar.DATE),szHour,szMinute);

        Log.d("date2strdata",szDate);
        calendar1.clear();
       return szDate;
    }

}
