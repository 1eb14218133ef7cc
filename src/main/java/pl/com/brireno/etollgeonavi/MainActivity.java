/*
 * Shows the status of one saved vehicle record at a time, picked from a list of ID/PIN records
 * kept as Gson JSON in the "etoll_setings" SharedPreferences file. onCreate loads the records into
 * the cars array and its carsList mirror, wires the buttons that switch between the four ekran
 * layouts, and starts a Timer that calls loadData every 120 seconds. loadData first resets every
 * response field to a "no data" value and redraws it grey. It then passes the selected row's ID
 * and PIN to NetworkUtils.fetchData, and its callback copies the JSON fields into the same shared
 * fields and repaints through runOnUiThread. Two CountDownTimers drive the two progress bars: one
 * counts a 720 s window that a response with puescOK 1 restarts, and the other counts 120 s to the
 * next fetch. setCar indexes both cars and carsList, so any change to one must keep the other and
 * the stored "setCar" value in step.
 */
package pl.com.brireno.etollgeonavi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    //version num
    public String ver = "9.9.0";

    //carlist
    public ArrayList<Car> carsList = new ArrayList<>();
    public CarAdapter adapter;
    public ListView listView;
    //variables from server data
    public double zas = 0.0, bat = 0.0, saldo = -1.0;
    /**
     * The *OK flags use -1 for no data, drawn grey. In the response draw, 0 is drawn red and any
     * other value green. ruch draws 1 as moving, -1 as unknown and every other value as stopped.
     * screenCheckTicks counts countDownTimer ticks up to 10, and setCar is the selected row of
     * cars.
     */
    public int zasOK = 0, batOK = 0, gsm, gsmOK, gpsOK, ruch, setCar,screenCheckTicks,sat;
    private TextView text_ver,text_view_progress, text_view_progress2, text_saldo,
            text_truck_bat, text_battery, text_antena, text_gps, text_business, text_firma, text_ruch,
            text_pobrane, text_czasGps, text_czasPuesc, text_errMessage, text_nrRej;
    private Button btn_settings,btn_info,btn_back,btn_add,btn_save,btn_back2,btn_nrRej;
    private ProgressBar progressBar,progressBar2;
    private ImageView img_money, img_truck_bat, img_battery, img_antena, img_gps, img_ruch;
    /**
     * progr and progr2 are percentages derived from these millisecond counters: 720000 / 7200 and
     * 120000 / 1200 both give 100 at the start.
     */
    private int progr = 0, progr2 = 0, timeLeft = 720000, timeLeft2 = 120000;
    /**
     * id, pin and nrrej also serve as scratch values while onCreate builds carsList. An empty
     * errMessage makes loadData show lay_data, and any text shows lay_errMessage instead.
     */
    public String carNr,id = "", pin = "",nrrej,tg, tp, fi,errMessage,  message;
    private PowerManager.WakeLock wakeLock;
    /**
     * Each row is {ID, PIN, nrrej text}. Column 2 holds a copy of the ID when a row is saved, and
     * a fetch for that row later replaces it with the returned nrrej. onCreate replaces this
     * initial array with the stored array or with a placeholder row.
     */
    public String[][] cars = new String[1][3];
    /**
     * updateProgressBar reads this to pick the label and colours, and loadData sets it back to -1
     * before each fetch.
     */
    public int puescOK = -1;//0-problem 1-ok -1-brak
    public double x,y;

    /**
     * Form fields read by btn_save and filled from cars by the list's edit button.
     */
    private EditText text_ID, text_PIN;
    private Timer timer;
    /**
     * Holds the "i" count from the response, shown in text_pobrane. The for loops in this class
     * declare their own local i, which hides this field inside them.
     */
    public int i;//ile pobrano
    /**
     * The navigation handlers show ekran1 to ekran4 one at a time. lay_data and lay_errMessage
     * swap depending on errMessage.
     */
    private LinearLayout ekran1,ekran2,ekran3,ekran4,lay_data,lay_errMessage;
    /**
     * Chooses what btn_save does: true overwrites row setCar, false appends a new row. It starts
     * true, the add button clears it, and the list's edit button sets it again.
     */
    public boolean edit = true ;

    /**
     * Built and started as soon as the activity instance is constructed, and ticks about once a
     * second. Android's CountDownTimer keeps the 720000 ms length it was created with, so cancel
     * then start always begins a full 720 s run. The timeLeft field is tracked separately and
     * drives the bar.
     */
    final CountDownTimer countDownTimer = new CountDownTimer(timeLeft, 1000) {
        public void onTick(long millisUntilFinished) {
            // Example: after 180 ticks timeLeft is 720000 - 180000 = 540000, and progr = 540000 /
            // 7200 = 75. Integer division floors, so any value under 7200 ms gives 0.
            timeLeft = timeLeft - 1000;
            progr = timeLeft / 7200;
            updateProgressBar();
            // Every tenth tick, about every 10 s, the keep-screen-on flag is matched to whether
            // ekran1 is showing. It is set while ekran1 is visible, and otherwise it is cleared
            // together with any held wake lock.
            screenCheckTicks=screenCheckTicks+1;
            if (screenCheckTicks>=10){
                if (ekran1.getVisibility() == View.VISIBLE){
                    keepScreenOn();
                    System.out.print("savescreenOff: "+ "\n");
                }else {
                    releaseWakeLock();
                    System.out.print("savescreenOn: "+ "\n");
                }
                screenCheckTicks=0;
            }
        }

        // Reached only if the run is not restarted within 720 s. Setting progr to 0 makes
        // updateProgressBar show "Problem" while puescOK is 1.
        public void onFinish() {
            // Wykonaj odpowiednie akcje po zakończeniu odliczania
            progr = 0;
            updateProgressBar();
        }
    }.start();

    /**
     * Like countDownTimer, this is started at construction with a fixed 120000 ms length. progr2 =
     * timeLeft2 / 1200 falls from 100; for example, 60000 ms left gives 50.
     */
    final CountDownTimer countDownTimer2 = new CountDownTimer(timeLeft2, 1000) {
        public void onTick(long millisUntilFinished) {
            timeLeft2 = timeLeft2 - 1000;
            progr2 = timeLeft2 / 1200;
            updateProgressBar2();
        }

        // Each finish fetches, then startCountdownTimer resets timeLeft2 and restarts this same
        // timer. The cycle repeats every 120 s until onDestroy cancels it.
        public void onFinish() {
            // Wykonaj odpowiednie akcje po zakończeniu odliczania
            progr2 = 0;
            loadData();
            Log.d("finish", "ok");
            startCountdownTimer();
            updateProgressBar2();
        }
    }.start();


    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOn();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseWakeLock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        countDownTimer.cancel();
        countDownTimer2.cancel();
    }
    /**
     * Uses the window flag rather than a wake lock, so the screen stays on only while this window
     * is visible.
     */
    private void keepScreenOn() {
        // Ustawienie flagi utrzymania ekranu włączonego w oknie Activity
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Can be called repeatedly. The wake lock is released only when it is non-null and held, and
     * the reference is then dropped. Clearing a flag that is not set has no effect.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            // Zwolnienie WakeLock
            wakeLock.release();
            wakeLock = null;
        }
        // Clears the keep screen on flag
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // This is the same file and the same "cars" and "setCar" keys that
        // zapiszDoSharedPreferences writes.
        final SharedPreferences preferences = getSharedPreferences("etoll_setings", Context.MODE_PRIVATE);



        //ekrany
        ekran4 = findViewById(R.id.ekran4);
        ekran3 = findViewById(R.id.ekran3);
        ekran2 = findViewById(R.id.ekran2);
        ekran1 = findViewById(R.id.ekran1);
        lay_data = findViewById(R.id.lay_data);
        lay_errMessage = findViewById(R.id.lay_errMessage);

        //Buttons
        btn_settings = findViewById(R.id.btn_settings);
        btn_info = findViewById(R.id.btn_info);
        btn_back = findViewById(R.id.btn_back);
        btn_back2 = findViewById(R.id.btn_back2);
        btn_add = findViewById(R.id.btn_add);
        btn_save = findViewById(R.id.btn_save);
        btn_nrRej = findViewById(R.id.btn_nrRej);

        //progres bar
        progressBar = findViewById(R.id.progress_bar);
        progressBar2 = findViewById(R.id.progress_bar2);
        //text_view
        text_ver = findViewById(R.id.ver);
        text_nrRej = findViewById(R.id.nrRej);
        text_view_progress = findViewById(R.id.text_view_progress);
        text_view_progress2 = findViewById(R.id.text_view_progress2);
        text_saldo = findViewById(R.id.text_saldo);
        text_truck_bat = findViewById(R.id.text_truck_bat);
        text_battery = findViewById(R.id.text_battery);
        text_antena = findViewById(R.id.text_antena);
        text_gps = findViewById(R.id.text_gps);
        text_ruch = findViewById(R.id.text_ruch);
        text_business = findViewById(R.id.text_business);
        text_firma = findViewById(R.id.text_firma);
        text_pobrane = findViewById(R.id.text_pobrane);
        text_czasGps = findViewById(R.id.text_czasGps);
        text_czasPuesc = findViewById(R.id.text_czasPuesc);
        text_ID = findViewById(R.id.text_ID);
        text_PIN= findViewById(R.id.text_PIN);
        text_errMessage= findViewById(R.id.text_errMessage);

        //imeges
        img_money = findViewById(R.id.img_money);
        img_truck_bat = findViewById(R.id.img_truck_bat);
        img_battery = findViewById(R.id.img_battery);
        img_antena = findViewById(R.id.img_antena);
        img_gps = findViewById(R.id.img_gps);
        img_ruch = findViewById(R.id.img_ruch);

        // Start on ekran1; the load below switches to ekran3 when no records are stored.
        ekran4.setVisibility(View.GONE);
        ekran3.setVisibility(View.GONE);
        ekran2.setVisibility(View.GONE);
        ekran1.setVisibility(View.VISIBLE);
        // przypisanie wartości w UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text_ver.setText("v:" + ver);
                Gson gson = new Gson();
                String json = preferences.getString("cars", "");
                // Gson rebuilds the String[][] that zapiszDoSharedPreferences stored with
                // "tablica". When nothing usable is stored the result is null and the first branch
                // runs.
                cars = gson.fromJson(json, String[][].class);
                setCar = preferences.getInt("setCar", 0);
                        // Sprawdzenie, czy "cars" jest puste
                if (cars == null || !cars.getClass().isArray()) {
                    // "cars" jest puste, zainicjuj je pustą wartością i ustaw setCar na 0
                    cars = new String[][]{{" ", " ", " "}};
                    // First run: a single placeholder row of spaces gives setCar 0 a valid row,
                    // and ekran3 opens so an ID and PIN can be entered. Because edit starts true,
                    // the first save overwrites this row instead of appending one.
                    setCar = 0;
                    ekran3.setVisibility(View.VISIBLE);
                    ekran2.setVisibility(View.GONE);
                    ekran1.setVisibility(View.GONE);
                    ekran4.setVisibility(View.GONE);
                    // Persisting the placeholder means the next launch loads a one-row array and
                    // takes the else branch.
                    zapiszDoSharedPreferences("cars",cars,"tablica");
                    zapiszDoSharedPreferences("setCar",setCar,"int");
                    Log.d("cars else", "ok");
                    Log.d("setCar ", String.valueOf(setCar));
                    Log.d("rek ", String.valueOf(cars.length));
                } else {
                    // Clamps a stored index that no longer fits; for example, setCar 3 with 2 rows
                    // becomes 1. A stored empty array gets the placeholder row as on first run.
                    int rek = cars.length;
                    if (setCar >= rek){
                        if (rek==0) {
                            // "cars" jest puste, zainicjuj je pustą wartością i ustaw setCar na 0
                            cars = new String[][]{{" ", " ", " "}};
                            setCar = 0;
                            ekran4.setVisibility(View.GONE);
                            ekran3.setVisibility(View.VISIBLE);
                            ekran2.setVisibility(View.GONE);
                            ekran1.setVisibility(View.GONE);
                            zapiszDoSharedPreferences("cars",cars,"tablica");
                            zapiszDoSharedPreferences("setCar",setCar,"int");
                            Log.d("cars rek ==0 ", "ok");
                            Log.d("setCar ", String.valueOf(setCar));
                            Log.d("rek ", String.valueOf(rek));
                        }else {
                            // "cars" nie jest puste, ustaw setCar na ostatni elemrnt
                            setCar = rek - 1;
                            // Storing the clamped value keeps later launches from clamping again.
                            zapiszDoSharedPreferences("setCar", setCar, "int");
                            Log.d("cars rek -1", "ok");
                            Log.d("setCar ", String.valueOf(setCar));
                            Log.d("rek ", String.valueOf(rek));

                        }
                    }
                }

                    Log.d("setCar init", String.valueOf(setCar));
                    // wypisz zawartość tablicy (bez PIN-u)
                    for (int i = 0;  i < cars.length; i++) {
                        for (int j = 0; j < cars[i].length; j++) {
                            System.out.print((j == 1 ? "****" : cars[i][j]) + " ");
                            }
                        System.out.println();
                        }
                }

        });

        // Pobierz referencję do widoku ListView
        listView = findViewById(R.id.car_list_view);
        // Wypełnij listę danymi
        carsList = new ArrayList<>();
        // This loop uses its own local i, not the field. Each Car takes the row's three strings,
        // so later changes to cars must be copied into carsList again, as the save handler does.
        for (int i =0; i < cars.length; i ++) {
            id = cars[i][0];
            pin = cars[i][1];
            nrrej = cars[i][2];
            Car car = new Car(id, pin, nrrej);
            carsList.add(car);
        }



        // Utwórz adapter, przekaż listę danych
        adapter = new CarAdapter(this, carsList);
        // Przypisz adapter do widoku ListView
        listView.setAdapter(adapter);


        // Fetches at once and restarts the 120 s countdown, so the next countdown-driven fetch is
        // a full period away. The Timer's own schedule does not shift.
        btn_nrRej.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
                timeLeft2 = 120000;
                countDownTimer2.cancel();
                countDownTimer2.start();
            }
        });
        // Toggles between ekran4 and ekran1, hiding the other two either way.
        btn_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ekran4.getVisibility() == View.VISIBLE) {
                    ekran4.setVisibility(View.GONE);
                    ekran1.setVisibility(View.VISIBLE);
                    ekran2.setVisibility(View.GONE);
                    ekran3.setVisibility(View.GONE);
                } else {
                    ekran4.setVisibility(View.VISIBLE);
                    ekran1.setVisibility(View.GONE);
                    ekran2.setVisibility(View.GONE);
                    ekran3.setVisibility(View.GONE);
                }
            }
        });
        // From ekran1 this opens ekran2; from any other screen it returns to ekran1.
        btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ekran1.getVisibility() == View.VISIBLE) {
                    ekran1.setVisibility(View.GONE);
                    ekran2.setVisibility(View.VISIBLE);
                   ekran3.setVisibility(View.GONE);
                    ekran4.setVisibility(View.GONE);
                } else {
                    ekran1.setVisibility(View.VISIBLE);
                    ekran2.setVisibility(View.GONE);
                    ekran3.setVisibility(View.GONE);
                    ekran4.setVisibility(View.GONE);
                }
            }
        });
        // From ekran2 this returns to ekran1; otherwise it shows ekran2.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ekran2.getVisibility() == View.VISIBLE) {
                    ekran2.setVisibility(View.GONE);
                    ekran3.setVisibility(View.GONE);
                    ekran4.setVisibility(View.GONE);
                    ekran1.setVisibility(View.VISIBLE);
                } else {
                    ekran2.setVisibility(View.VISIBLE);
                    ekran1.setVisibility(View.GONE);
                    ekran3.setVisibility(View.GONE);
                    ekran4.setVisibility(View.GONE);

                }
            }
        });
        // Both branches end with only ekran1 visible.
        btn_back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ekran4.getVisibility() == View.VISIBLE) {
                    ekran2.setVisibility(View.GONE);
                    ekran3.setVisibility(View.GONE);
                    ekran4.setVisibility(View.GONE);
                    ekran1.setVisibility(View.VISIBLE);
                } else {
                    ekran1.setVisibility(View.VISIBLE);
                    ekran2.setVisibility(View.GONE);
                    ekran3.setVisibility(View.GONE);
                    ekran4.setVisibility(View.GONE);
                }
            }
        });

        // Puts save into append mode and empties the form. Pressing it again while ekran3 is
        // showing goes to ekran2 instead.
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                edit = false;
                text_ID.setText("");
                text_PIN.setText("");

                if (ekran3.getVisibility() == View.VISIBLE) {
                    ekran4.setVisibility(View.GONE);
                    ekran3.setVisibility(View.GONE);
                    ekran1.setVisibility(View.GONE);
                    ekran2.setVisibility(View.VISIBLE);
                } else {
                    ekran3.setVisibility(View.VISIBLE);
                    ekran1.setVisibility(View.GONE);
                    ekran2.setVisibility(View.GONE);
                    ekran4.setVisibility(View.GONE);
                }
            }

        });
        btn_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves the form for ekran2 before the record is stored.
                if (ekran3.getVisibility() == View.VISIBLE) {
                    ekran4.setVisibility(View.GONE);
                    ekran3.setVisibility(View.GONE);
                    ekran1.setVisibility(View.GONE);
                    ekran2.setVisibility(View.VISIBLE);
                }

                // Trimmed text is stored as entered, and empty fields are not rejected here.
                String id = text_ID.getText().toString().trim();
                String pin = text_PIN.getText().toString().trim();
                text_nrRej.getText().toString().trim();

                // Example: with rows A and B, setCar 1 and edit true, row 1 becomes {id, pin, id}.
                // With edit false, a third row {id, pin, id} is appended and setCar stays 1.
                if (edit ) {

                    cars[setCar][0] = id;
                    cars[setCar][1] = pin;
                    // Column 2 takes the ID until a fetch for this row writes the returned nrrej.
                    cars[setCar][2] = id;
                    edit=false;

                    zapiszDoSharedPreferences("cars",cars,"tablica");

                } else {
                    // Arrays cannot grow, so a copy one row longer is built, and the rows' strings
                    // are copied into fresh inner arrays of three.
                    String[][] newCars = new String[cars.length + 1][3];

                    // Skopiuj istniejące elementy
                    for (int i = 0; i < cars.length; i++) {
                        for (int j = 0; j < 3; j++) {
                            newCars[i][j] = cars[i][j];
                        }
                    }

                    // Dodaj nowy rekord
                    newCars[cars.length][0] = id;
                    newCars[cars.length][1] = pin;
                    newCars[cars.length][2] = id;

                    // Przypisz nową tablicę do zmiennej "cars"
                    cars = newCars;

                }
                // Zapisywanie danych SharedPreferences
                zapiszDoSharedPreferences("cars",cars,"tablica");

                // Wypełnij listę danymi
                carsList.clear();
                for (int i=0;i<cars.length;i++) {
                    String id1 = cars[i][0];
                    String pin1 = cars[i][1];
                    String nrrej1 = cars[i][2];
                    Car car = new Car(id1, pin1, nrrej1);
                    carsList.add(car);
                }

                adapter.notifyDataSetChanged();
                // Fetches for row setCar. In edit mode that is the edited row; after an append it
                // is still the previously selected row.
                loadData();

            }
        });

        // Ustaw adapter na widoku ListView
        listView.setAdapter(adapter);

        // Ustaw nasłuchiwanie kliknięcia na elementach listy
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Sets the status label's initial look; updateProgressBar later changes its size and
        // colour for each state.
        text_view_progress.setTextColor(getColor(R.color.grey_700)); // Kolor tekstu
        text_view_progress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20); // Wielkość tekstu (w jednostkach skalowania SP)
        text_view_progress.setTypeface(Typeface.DEFAULT_BOLD); // Styl czcionki

        text_view_progress2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); // Wielkość tekstu (w jednostkach skalowania SP)
        text_view_progress2.setTypeface(Typeface.DEFAULT_BOLD); // Styl czcionki
        // Only the first branch can run here, because saldo keeps its -1.0 initial value until a
        // response arrives. The other bands are (10, 100] orange, (0, 10] red, and everything else
        // green.
        if (saldo == -1.0) {
            text_saldo.setText("-.--PLN");
            text_saldo.setTextColor(getColor(R.color.grey_700));
            img_money.setColorFilter(ContextCompat.getColor(this, R.color.grey_700), PorterDuff.Mode.SRC_IN);
        } else if (saldo <= 100.0 && saldo > 10.0) {
            text_saldo.setText(saldo + "PLN");
            text_saldo.setTextColor(getColor(R.color.orange_700));
            img_money.setColorFilter(ContextCompat.getColor(this, R.color.orange_700), PorterDuff.Mode.SRC_IN);
        } else if (saldo <= 10.0 && saldo > 0.0) {
            text_saldo.setText(saldo + "PLN");
            text_saldo.setTextColor(getColor(R.color.red_700));
            img_money.setColorFilter(ContextCompat.getColor(this, R.color.red_700), PorterDuff.Mode.SRC_IN);
        } else {
            text_saldo.setText(saldo + "PLN");
            text_saldo.setTextColor(getColor(R.color.green_700));
            img_money.setColorFilter(ContextCompat.getColor(this, R.color.green_700), PorterDuff.Mode.SRC_IN);
        }
        // puescOK is still -1 at this point, so this shows "----" and cancels countDownTimer. The
        // ticking and the screen checks stay stopped until a response with puescOK 1 restarts the
        // timer.
        updateProgressBar();
        //nrRej
        Log.d("cars.lenght", String.valueOf(cars.length));

        for (int i = 0; i < cars.length; i++) {
            for (int j = 0; j < cars[i].length; j++) {
                System.out.print((j == 1 ? "****" : cars[i][j]) + " ");
            }
            System.out.println();
        }
        // setCar was clamped above to a valid row, so this index is in range.
        carNr = cars[setCar][2];
        text_nrRej.setText(carNr);

        // Replaces the earlier empty item listener with another empty one. Row taps are handled by
        // the listeners that CarAdapter.getView sets on each item view.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });


        // This fetches at once and then every 120000 ms, independently of countDownTimer2, until
        // onDestroy cancels it.
        // TimerTask runs on the Timer's own thread, so loadData switches to the UI thread for view
        // work.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                loadData();
            }
        };

        timer.schedule(timerTask, 0, 120000);

    }
/**
 * Called from countDownTimer2.onFinish. Resetting timeLeft2 first keeps the shown seconds and
 * progr2 in step with the restarted run.
 */
private void startCountdownTimer() {
        timeLeft2=120000;
        countDownTimer2.cancel();
        countDownTimer2.start();
    }
    /**
     * typWartosci selects the storage form: "string" and "int" store the value directly, and
     * "tablica" stores the Gson JSON of any object. Any other name throws IllegalArgumentException
     * before anything is written. Each call opens its own editor and applies it, so "cars" and
     * "setCar" written back to back are two separate writes.
     */
    public void zapiszDoSharedPreferences(String klucz, Object wartosc, String typWartosci) {
        SharedPreferences preferences = getSharedPreferences("etoll_setings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        switch (typWartosci) {
            case "string":
                editor.putString(klucz, (String) wartosc);
                Log.d("ustawiono ", String.valueOf(wartosc));
                break;
            case "int":
                // The "int" case needs an Integer; any other boxed type throws ClassCastException
                // here.
                editor.putInt(klucz, (int) wartosc);
                Log.d("ustawiono ", String.valueOf(wartosc));
                break;
            case "tablica":
                Gson gson = new Gson();
                String json = gson.toJson(wartosc);
                editor.putString(klucz, json);
                // tablica zawiera PIN-y, więc logowany jest tylko klucz
                Log.d("ustawiono", klucz);
                break;
            default:
                throw new IllegalArgumentException("Nieprawidłowy typ wartości: " + typWartosci);
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }


    /**
     * Colours a "yyyy-MM-dd HH:mm:ss" time, read in the device zone, against now. On another
     * calendar day (YEAR or DAY_OF_YEAR differs) it is red if earlier and green if later. On the
     * same day it is green when less than 10800 s (3 h) old, which includes later times today, and
     * red otherwise. Text that does not parse gives green. Example: 09:00 today, checked at 13:30,
     * is 16200 s old, so red.
     */
    public static int getTextColor(String time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {
            Date date = formatter.parse(time);
            Calendar currentCalendar = Calendar.getInstance();
            Calendar inputCalendar = Calendar.getInstance();
            inputCalendar.setTime(date);

            // Sprawdzenie daty
            if (inputCalendar.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR)
                    || inputCalendar.get(Calendar.DAY_OF_YEAR) != currentCalendar.get(Calendar.DAY_OF_YEAR)) {
                // Data nie jest dzisiejsza, wybierz kolor na podstawie daty
                if (date.before(currentCalendar.getTime())) {
                    return Color.RED;
                } else {
                    return Color.GREEN;
                }
            } else {
                // Data jest dzisiejsza, wybierz kolor na podstawie różnicy czasu
                long diffInSeconds = (currentCalendar.getTimeInMillis() - inputCalendar.getTimeInMillis()) / 1000;
                if (diffInSeconds < 10800) { // Poniżej 3 godzin
                    return Color.GREEN;
                } else {
                    return Color.RED;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return Color.GREEN; // Domyślny kolor w przypadku nieprawidłowego formatu daty
        }
    }



    /**
     * Formats a "yyyy-MM-dd HH:mm:ss" time according to its age. toHours truncates, so 3 h 59 min
     * still counts as 3 hours and takes the short branch. Shorter ages get "HH:mm" plus total
     * minutes; for example, 2 h 5 min ago gives "HH:mm (125 min)". Text that does not parse gives
     * an empty string.
     */
    public String getFormattedTime(String time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {
            Date date = formatter.parse(time);
            Calendar currentCalendar = Calendar.getInstance();
            Calendar inputCalendar = Calendar.getInstance();
            inputCalendar.setTime(date);

            long diffInMillis = currentCalendar.getTimeInMillis() - inputCalendar.getTimeInMillis();
            long diffInHours = TimeUnit.MILLISECONDS.toHours(diffInMillis);
            long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillis) % 60;

            // For a past time at 3 hours the minute remainder is 0 to 59, so the second test only
            // passes from 4 hours on. Future times give negative or zero hours and always take the
            // short pattern.
            if (diffInHours >= 3 && (diffInHours != 3 || diffInMinutes < 0)) {
                // Jeśli różnica czasu wynosi co najmniej 4 godziny
                formatter.applyPattern("yyyy-MM-dd HH:mm");
            } else {
                // Jeśli różnica czasu jest mniejsza niż 4 godziny
                formatter.applyPattern("HH:mm");
                // For past times in this branch the remainder is never negative, so the count is
                // always added. For future times it is added only when the minute remainder is
                // zero: 30 s ahead shows "(0 min)", while 90 min ahead shows "HH:mm" alone.
                if (diffInHours > 0 || diffInMinutes >= 0) {
                    long diffInTotalMinutes = Math.abs(diffInMillis / (60 * 1000));
                    return formatter.format(date) + " (" + diffInTotalMinutes + " min)";
                }
            }

            return formatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Compares only the YEAR fields; getTextColor does its own year and day check inline.
     */
    private boolean isSameYear(Calendar calendar1, Calendar calendar2) {
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }
    /**
     * Works in two stages. A Runnable posted to the UI thread resets every response field to its
     * "no data" value and redraws grey. The fetch then starts without waiting for it, and its
     * callback overwrites the fields and posts its own redraw. The row sent is cars[setCar], so
     * setCar must index an existing row.
     */
    public void loadData(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Because of this reset, a failed or non-200 fetch leaves the grey unknown values
                // for this row on screen rather than values from a previous row. errMessage is not
                // reset here.
                tg = "";
                tp = "";
                puescOK = -1;
                ruch = -1;
                fi = "";
                i = 0;
                x = 0.0;y = 0.0;
                zas = 0.0;
                zasOK = -1;
                bat = 0.0;
                batOK = -1;
                gsm = 0;
                gsmOK = -1;
                sat = 0;
                gpsOK = -1;
                saldo = -1.0;
                message = "";
                progr = 0;
                // Before any response, column 2 holds either the ID copied at save time or the
                // nrrej from an earlier fetch.
                carNr = cars[setCar][2];
                text_nrRej.setText(cars[setCar][2]);
                adapter.setCarsList(carsList);
                adapter.notifyDataSetChanged();
                Log.d("setCar:",String.valueOf(setCar));
                // puescOK was set to -1 just above, so this branch runs. The nested post queues
                // the grey label and balance one step later on the same thread.
                if (puescOK == -1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            text_view_progress.setText("----");
                            text_view_progress.setTextColor(getColor(R.color.grey_700));
                            text_saldo.setText("-.--PLN");
                            text_saldo.setTextColor(getColor(R.color.grey_700));
                            img_money.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.grey_700), PorterDuff.Mode.SRC_IN);
                        }
                    });
                }
                if (zasOK == -1) {
                    // Ustaw kolor szary
                    img_truck_bat.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.grey_700), PorterDuff.Mode.SRC_IN);
                    text_truck_bat.setText(getString(R.string.Unknown));
                    text_truck_bat.setTextColor(getColor(R.color.grey_700));
                } else if (zasOK == 0) {
                    // Ustaw kolor czerwony
                    img_truck_bat.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.red_700), PorterDuff.Mode.SRC_IN);
                    String formattedZas = String.format("%.1fV", zas);
                    text_truck_bat.setText(formattedZas);
                    text_truck_bat.setTextColor(getColor(R.color.red_700));
                } else {
                    //  Ustaw kolor zielony
                    img_truck_bat.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.green_700), PorterDuff.Mode.SRC_IN);
                    String formattedZas = String.format("%.1fV", zas);
                    text_truck_bat.setText(formattedZas);
                    text_truck_bat.setTextColor(getColor(R.color.green_700));
                }
                if (batOK == -1) {
                    //  Ustaw kolor szary
                    img_battery.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.grey_700), PorterDuff.Mode.SRC_IN);
                    text_battery.setText(getString(R.string.Unknown));
                    text_battery.setTextColor(getColor(R.color.grey_700));
                } else if (batOK == 0) {
                    // Ustaw kolor czerwony
                    img_battery.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.red_700), PorterDuff.Mode.SRC_IN);
                    String formattedBat = String.format("%.2fV", bat);
                    text_battery.setText(formattedBat);
                    text_battery.setTextColor(getColor(R.color.red_700));
                } else {
                    //Ustaw kolor zielony
                    img_battery.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.green_700), PorterDuff.Mode.SRC_IN);
                    String formattedBat = String.format("%.2fV", bat);
                    text_battery.setText(formattedBat);
                    text_battery.setTextColor(getColor(R.color.green_700));
                }
                // In this reset draw gsmOK and gpsOK have no red case; the response draw adds one
                // for 0.
                if (gsmOK == -1) {
                    // Ustaw kolor szary
                    img_antena.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.grey_700), PorterDuff.Mode.SRC_IN);
                    text_antena.setText(getString(R.string.Unknown));
                    text_antena.setTextColor(getColor(R.color.grey_700));
                } else {
                    // Ustaw kolor zielony
                    img_antena.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.green_700), PorterDuff.Mode.SRC_IN);
                    text_antena.setText(String.valueOf(gsm));
                    text_antena.setTextColor(getColor(R.color.green_700));
                }
                if (gpsOK == -1) {
                    // Ustaw kolor szary
                    img_gps.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.grey_700), PorterDuff.Mode.SRC_IN);
                    text_gps.setText(getString(R.string.Unknown));
                    text_gps.setTextColor(getColor(R.color.grey_700));
                } else  {
                    // Ustaw kolor zielony
                    img_gps.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.green_700), PorterDuff.Mode.SRC_IN);
                    text_gps.setText(String.valueOf(sat));
                    text_gps.setTextColor(getColor(R.color.green_700));
                }
                text_business.setText(String.valueOf(cars[setCar][0]));
                text_firma.setText(fi);
                text_czasGps.setText(tg);
                text_czasPuesc.setText(tp);
                // The last error text stays shown here until a response sets a new one.
                text_errMessage.setText(errMessage);
                text_pobrane.setText(String.valueOf(i));
                if (ruch == 1) {
                    text_ruch.setText(getString(R.string.In_motion));
                    text_ruch.setTextColor(getColor(R.color.green_700));
                    img_ruch.setImageResource(R.drawable.road);
                    img_ruch.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.green_700), PorterDuff.Mode.SRC_IN);

                } else if (ruch==-1) {
                    text_ruch.setText(getString(R.string.Unknown));
                    img_ruch.setImageResource(R.drawable.road);
                    text_ruch.setTextColor(getColor(R.color.grey_700));
                    img_ruch.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.grey_700), PorterDuff.Mode.SRC_IN);

                }else {
                    text_ruch.setText(getString(R.string.Stopped));
                    text_ruch.setTextColor(getColor(R.color.green_700));
                    img_ruch.setImageResource(R.drawable.stop);
                    img_ruch.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.red_700), PorterDuff.Mode.SRC_IN);
                }
                // An empty errMessage shows the data layout; any text swaps in the error layout
                // instead.
                if ("".equals(errMessage)){
                    lay_data.setVisibility(LinearLayout.VISIBLE);
                    lay_errMessage.setVisibility(LinearLayout.GONE);
                }else {
                    lay_data.setVisibility(LinearLayout.GONE);
                    lay_errMessage.setVisibility(LinearLayout.VISIBLE);
                }



            }

        });
        // Sends the ID and PIN of row setCar. The callback assigns the plain fields directly and
        // posts every view change with runOnUiThread.
        NetworkUtils.fetchData(cars[setCar][0], cars[setCar][1], new NetworkUtils.DataCallback() {
            @Override
            public void onDataReceived(String jsonData, int statusCode) {
                Log.d("Result", String.valueOf(jsonData));
                Log.d("statusCode", String.valueOf(statusCode));

                // A 404 only sets the error text and does not switch lay_data and lay_errMessage.
                // Status codes other than 404 and 200 change nothing.
                if (statusCode == 404) {
                    // Wykonaj czynności związane z nieprawidłowym statusem odpowiedzi 404
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errMessage = "Invalid login credentials";
                            text_errMessage.setText(errMessage);
                            Log.d("JSON", "brak");
                        }
                    });

                } else if (statusCode == 200) {

                        // Przekształć dane JSON na obiekt JSONObject
                        if (jsonData != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonData);
                                Log.d("Json:", "ok");
                                // Pobierz wartości z obiektu JSONObject
                                tg = jsonObject.has("tg") ? jsonObject.getString("tg") : "";
                                tp = jsonObject.has("tp") ? jsonObject.getString("tp") : "";
                                // Pobierz wartość "puescOK" (przyjmij, że jest to liczba całkowita)
                                puescOK = jsonObject.has("puescOK") ? jsonObject.getInt("puescOK") : 0;
                                nrrej = jsonObject.has("nrrej") ? jsonObject.getString("nrrej") : "";
                                ruch = jsonObject.has("ruch") ? jsonObject.getInt("ruch") : -1;
                                fi = jsonObject.has("fi") ? jsonObject.getString("fi") : "";
                                i = jsonObject.has("i") ? jsonObject.getInt("i") : 0;
                                x = jsonObject.has("x") ? jsonObject.getDouble("x") : 0.0;
                                y = jsonObject.has("y") ? jsonObject.getDouble("y") : 0.0;
                                zas = jsonObject.has("zas") ? jsonObject.getDouble("zas") : 0.0;
                                zasOK = jsonObject.has("zasOK") ? jsonObject.getInt("zasOK") : -1;
                                bat = jsonObject.has("bat") ? jsonObject.getDouble("bat") : 0.0;
                                batOK = jsonObject.has("batOK") ? jsonObject.getInt("batOK") : -1;
                                gsm = jsonObject.has("gsm") ? jsonObject.getInt("gsm") : 0;
                                gsmOK = jsonObject.has("gsmOK") ? jsonObject.getInt("gsmOK") : -1;
                                sat = jsonObject.has("sat") ? jsonObject.getInt("sat") : 0;
                                gpsOK = jsonObject.has("gpsOK") ? jsonObject.getInt("gpsOK") : -1;
                                saldo = jsonObject.has("saldo") ? jsonObject.getDouble("saldo") : -1.0;
                                message = jsonObject.has("message") ? jsonObject.getString("message") : "";
                                // A non-empty "error" switches the screen to lay_errMessage in the
                                // redraw.
                                errMessage = jsonObject.has("error") ? jsonObject.getString("error") : "";


                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                            // tg is parsed as UTC. The current time is formatted
                                            // in the device zone and re-parsed as UTC, so the
                                            // difference is the gap between two wall-clock
                                            // readings with no zone offset in it. Example: tg at
                                            // 10:00:00 read at local 10:03:00 gives 180 s.
                                            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                                        // With no tg the whole redraw is skipped, including the
                                        // nrrej write-back and the time fields, so the first
                                        // stage's grey values stay.
                                        if ("".equals(tg)) {
                                            return;
                                        } else {
                                            Date startTime = null;
                                            try {
                                                startTime = dateFormatter.parse(tg);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            Date currentTime = new Date();
                                            dateFormatter.setTimeZone(TimeZone.getDefault());
                                            String stringCurrentTime = dateFormatter.format(currentTime);
                                            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                                            double elapsedSeconds = 0.0;
                                            try {
                                                currentTime = dateFormatter.parse(stringCurrentTime);
                                                elapsedSeconds = (currentTime.getTime() - startTime.getTime()) / 1000.0;
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            // The age of tg places it in the 720 s window. Below
                                            // 0, or at 720 and above, the bar is empty. Otherwise
                                            // progr = 100 - el * 100 / 720; for example, 180 s
                                            // gives 75. timeLeft drops by 180000 ms, from 720000
                                            // to 540000 when it was just reset, and 540000 / 7200
                                            // is again 75.
                                            if (elapsedSeconds < 0.0) {
                                                System.out.println("puescOK == 1 el<0");
                                                elapsedSeconds = 0.0;
                                                progr = 0;
                                                timeLeft = 0;
                                            } else if (elapsedSeconds >= 720.0) {
                                                System.out.println("puescOK == 1 el>=900");
                                                elapsedSeconds = 0.0;
                                                progr = 0;
                                                timeLeft = 0;

                                            } else {
                                                System.out.println("puescOK == 1 else");
                                                progr = (int) (100.0 - (elapsedSeconds * 100.0 / 720.0));
                                                timeLeft = (int) (timeLeft - (elapsedSeconds * 1000.0));
                                            }

                                            System.out.println("tg:" + tg);
                                            System.out.println("ct:" + stringCurrentTime);
                                            System.out.println("el: " + elapsedSeconds);
                                            System.out.println("progr: " + progr);
                                            System.out.println("timeLeft: " + timeLeft);
                                            System.out.println(String.format("pr: %.2f", (float) progr));

                                            updateProgressBar();
                                            // Stores the returned nrrej, or "" when absent, as
                                            // column 2 of the selected row and persists the array.
                                            // It is also mirrored into carsList so the list row
                                            // shows it, which needs carsList to hold a row at
                                            // setCar.
                                            cars[setCar][2] = nrrej;
                                            adapter.notifyDataSetChanged();
                                            zapiszDoSharedPreferences("cars",cars,"tablica");
                                            carNr=nrrej;
                                            text_nrRej.setText(cars[setCar][2]);
                                            carsList.get(setCar).setNrrej(nrrej); // Ustaw nowy numer rejestracyjny dla wybranego samochodu
                                            adapter.setCarsList(carsList);
                                            adapter.notifyDataSetChanged();
                                            Log.d("setCar:",String.valueOf(setCar));
                                            Log.d("nrRej:",cars[setCar][2]);
                                            if (zasOK == -1) {
                                                // Ustaw kolor szary
                                                img_truck_bat.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.grey_700), PorterDuff.Mode.SRC_IN);
                                                text_truck_bat.setText(getString(R.string.Unknown));
                                                text_truck_bat.setTextColor(getColor(R.color.grey_700));
                                            } else if (zasOK == 0) {
                                                // Ustaw kolor czerwony
                                                img_truck_bat.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.red_700), PorterDuff.Mode.SRC_IN);
                                                String formattedZas = String.format("%.1fV", zas);
                                                text_truck_bat.setText(formattedZas);
                                                text_truck_bat.setTextColor(getColor(R.color.red_700));
                                            } else {
                                                //  Ustaw kolor zielony
                                                img_truck_bat.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.green_700), PorterDuff.Mode.SRC_IN);
                                                String formattedZas = String.format("%.1fV", zas);
                                                text_truck_bat.setText(formattedZas);
                                                text_truck_bat.setTextColor(getColor(R.color.green_700));
                                            }
                                            if (batOK == -1) {
                                                //  Ustaw kolor szary
                                                img_battery.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.grey_700), PorterDuff.Mode.SRC_IN);
                                                text_battery.setText(getString(R.string.Unknown));
                                                text_battery.setTextColor(getColor(R.color.grey_700));
                                            } else if (batOK == 0) {
                                                // Ustaw kolor czerwony
                                                img_battery.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.red_700), PorterDuff.Mode.SRC_IN);
                                                String formattedBat = String.format("%.2fV", bat);
                                                text_battery.setText(formattedBat);
                                                text_battery.setTextColor(getColor(R.color.red_700));
                                            } else {
                                                //Ustaw kolor zielony
                                                img_battery.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.green_700), PorterDuff.Mode.SRC_IN);
                                                String formattedBat = String.format("%.2fV", bat);
                                                text_battery.setText(formattedBat);
                                                text_battery.setTextColor(getColor(R.color.green_700));
                                            }
                                            // Here gsmOK 0 and gpsOK 0 are drawn red.
                                            if (gsmOK == -1) {
                                                // Ustaw kolor szary
                                                img_antena.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.grey_700), PorterDuff.Mode.SRC_IN);
                                                text_antena.setText(getString(R.string.Unknown));
                                                text_antena.setTextColor(getColor(R.color.grey_700));
                                            } else if (gsmOK == 0) {
                                                // Ustaw kolor czerwony
                                                img_antena.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.red_700), PorterDuff.Mode.SRC_IN);
                                                text_antena.setText(String.valueOf(gsm));
                                                text_antena.setTextColor(getColor(R.color.red_700));
                                            } else {
                                                // Ustaw kolor zielony
                                                img_antena.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.green_700), PorterDuff.Mode.SRC_IN);
                                                text_antena.setText(String.valueOf(gsm));
                                                text_antena.setTextColor(getColor(R.color.green_700));
                                            }
                                            if (gpsOK == -1) {
                                                // Ustaw kolor szary
                                                img_gps.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.grey_700), PorterDuff.Mode.SRC_IN);
                                                text_gps.setText(getString(R.string.Unknown));
                                                text_gps.setTextColor(getColor(R.color.grey_700));
                                            } else if (gpsOK == 0) {
                                                // Ustaw kolor czerwony
                                                img_gps.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.red_700), PorterDuff.Mode.SRC_IN);
                                                text_gps.setText(String.valueOf(sat));
                                                text_gps.setTextColor(getColor(R.color.red_700));
                                            } else {
                                                // Ustaw kolor zielony
                                                img_gps.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.green_700), PorterDuff.Mode.SRC_IN);
                                                text_gps.setText(String.valueOf(sat));
                                                text_gps.setTextColor(getColor(R.color.green_700));
                                            }
                                            text_business.setText(String.valueOf(cars[setCar][0]));
                                            text_firma.setText(fi);

                                            // A tp that does not parse shows an empty string in
                                            // green, because of the fallbacks in getFormattedTime
                                            // and getTextColor.
                                            String times1 = getFormattedTime(tg);
                                            String times2 = getFormattedTime(tp);
                                            int color1 = getTextColor(tg);
                                            int color2 = getTextColor(tp);

                                            text_czasGps.setText(times1);
                                            text_czasGps.setTextColor(color1);
                                            text_czasPuesc.setText(times2);
                                            text_czasPuesc.setTextColor(color2);
                                            text_errMessage.setText(errMessage);
                                            if ("".equals(errMessage)){
                                                lay_data.setVisibility(LinearLayout.VISIBLE);
                                                lay_errMessage.setVisibility(LinearLayout.GONE);
                                            }else {
                                                lay_data.setVisibility(LinearLayout.GONE);
                                                lay_errMessage.setVisibility(LinearLayout.VISIBLE);
                                            }
                                            text_pobrane.setText(String.valueOf(i));
                                            if (ruch == 1) {
                                                text_ruch.setText(getString(R.string.In_motion));
                                                text_ruch.setTextColor(getColor(R.color.green_700));
                                                img_ruch.setImageResource(R.drawable.road);
                                                img_ruch.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.green_700), PorterDuff.Mode.SRC_IN);

                                            } else if (ruch==-1) {
                                                text_ruch.setText(getString(R.string.Unknown));
                                                img_ruch.setImageResource(R.drawable.road);
                                                text_ruch.setTextColor(getColor(R.color.grey_700));
                                                img_ruch.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.grey_700), PorterDuff.Mode.SRC_IN);

                                            }else {
                                                text_ruch.setText(getString(R.string.Stopped));
                                                text_ruch.setTextColor(getColor(R.color.green_700));
                                                img_ruch.setImageResource(R.drawable.stop);
                                                img_ruch.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.green_700), PorterDuff.Mode.SRC_IN);
                                            }
                                        }

                                    }
                                });
                                // Restarts the full 720 s countdown, which also brings back the
                                // screen-on checks that a -1 state stopped. The redraw posted
                                // above also adjusts timeLeft by the age of tg.
                                if (puescOK == 1) {
                                    timeLeft = 720000;
                                    countDownTimer.cancel();
                                    countDownTimer.start();

                                    Log.d("puescOK", "1");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            text_view_progress.setText("OK");
                                            text_view_progress.setTextColor(getColor(R.color.green_700));
                                            text_saldo.setText(saldo + "PLN");
                                            text_errMessage.setText(errMessage);
                                            // The balance bands here are: above 100 green, exactly
                                            // -1.0 grey "-.-- PLN", (10, 100] orange, and
                                            // everything else red, including zero and negative
                                            // values. Example: 50 gives orange and 5 gives red.
                                            if (saldo>100.0){text_saldo.setTextColor(getColor(R.color.green_700));
                                                img_money.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.green_700), PorterDuff.Mode.SRC_IN);}
                                            else if(saldo==-1.0){
                                                text_saldo.setText("-.-- PLN");
                                                text_saldo.setTextColor(getColor(R.color.grey_700));
                                                img_money.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.grey_700), PorterDuff.Mode.SRC_IN);}
                                            else if (saldo<= 100.0 && saldo >10.0) {text_saldo.setTextColor(getColor(R.color.orange_700));
                                                img_money.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.orange_700), PorterDuff.Mode.SRC_IN);}
                                            else {text_saldo.setTextColor(getColor(R.color.red_700));
                                                img_money.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.red_700), PorterDuff.Mode.SRC_IN);}
                                        }
                                    });


                                } else if (puescOK == -1) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progr = 0;
                                            text_view_progress.setText("----");
                                            text_view_progress.setTextColor(getColor(R.color.grey_700));
                                            text_saldo.setText("-.--PLN");
                                            text_errMessage.setText(errMessage);
                                            text_saldo.setTextColor(getColor(R.color.grey_700));
                                            img_money.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.grey_700), PorterDuff.Mode.SRC_IN);
                                        }
                                    });

                                } else {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progr = 0;
                                            text_view_progress.setText("Problem");
                                            text_view_progress.setTextColor(getColor(R.color.red_700));
                                            text_saldo.setText("-.--PLN");
                                            text_errMessage.setText(errMessage);
                                            text_saldo.setTextColor(getColor(R.color.grey_700));
                                            img_money.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.grey_700), PorterDuff.Mode.SRC_IN);
                                        }

                                    });

                                }
                            } catch (JSONException e) {
                                // Reached for a body that is not valid JSON or that has a value of
                                // the wrong type. Fields assigned before the failing key keep
                                // their new values.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        errMessage = "Problem dowloading data";
                                        text_errMessage.setText(errMessage);
                                        Log.d("JSON", "brak");
                                    }
                                });
                                Log.d("Json:", "no ok");
                                Log.d("puescOK", "0");

                                e.printStackTrace();
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errMessage = "Connection problem" ;
                                    text_errMessage.setText(errMessage);
                                    Log.d("JSON", "brak");
                                }
                            });

                        }

                }
            }
        });
    }

    /**
     * Draws the bar from progr. With puescOK 1 the label reads "OK" and the colour follows progr:
     * above 25 green, 6 to 25 orange, 1 to 5 red. Below 1 the label reads "Problem". With -1 or
     * any other value progr is zeroed. Example: progr 20 gives an orange "OK".
     */
    private void updateProgressBar() {

                progressBar.setProgress(progr);

                LayerDrawable layerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
                // The casts expect the progress drawable to be a LayerDrawable whose progress
                // layer is a RotateDrawable; any other drawable throws ClassCastException here.
                RotateDrawable rotateDrawable = (RotateDrawable) layerDrawable.findDrawableByLayerId(android.R.id.progress);

                if (puescOK == 1){

                    if (progr <=25 && progr >5){
                        text_view_progress.setText("OK");
                        text_view_progress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 55);
                        text_view_progress.setTextColor(getColor(R.color.orange_700)); // Zmień kolor tekstu tutaj
                        rotateDrawable.getDrawable().setColorFilter(getColor(R.color.orange_700), PorterDuff.Mode.SRC_IN);
                    } else if (progr <=5 && progr >=1) {
                        text_view_progress.setText("OK");
                        text_view_progress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 55);
                        text_view_progress.setTextColor(getColor(R.color.red_700)); // Zmień kolor tekstu tutaj
                        rotateDrawable.getDrawable().setColorFilter(getColor(R.color.red_700), PorterDuff.Mode.SRC_IN);
                    } else if (progr <1) {
                        text_view_progress.setText("Problem");
                        text_view_progress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35); // Wielkość tekstu (w jednostkach skalowania SP)
                        text_view_progress.setTextColor(getColor(R.color.red_700)); // Zmień kolor tekstu tutaj
                        rotateDrawable.getDrawable().setColorFilter(getColor(R.color.red_700), PorterDuff.Mode.SRC_IN);
                    }else{
                        text_view_progress.setText("OK");
                        text_view_progress.setTextColor(getColor(R.color.green_700)); // Zmień kolor tekstu tutaj
                        text_view_progress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 55);
                        rotateDrawable.getDrawable().setColorFilter(getColor(R.color.green_700), PorterDuff.Mode.SRC_IN);
                    }

                }else if (puescOK == -1){
                    progr=0;

                    text_view_progress.setText("----");
                    text_view_progress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
                    text_view_progress.setTextColor(getColor(R.color.grey_700)); // Zmień kolor tekstu tutaj
                    // Cancelling here also stops the screen-on toggling, which runs from its
                    // ticks. It stays stopped until a response with puescOK 1 restarts the timer.
                    countDownTimer.cancel();

                }else {
                    progr=0;
                    text_view_progress.setText("Problem");
                    text_view_progress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
                    text_view_progress.setTextColor(getColor(R.color.red_700)); // Zmień kolor tekstu tutaj
                }




    }
    /**
     * Shows whole seconds left, for example 45000 ms as "45", and tints the bar green on each
     * call.
     */
    private void updateProgressBar2() {
        progressBar2.setProgress(progr2);
        String timeLeftString2 = String.valueOf(timeLeft2/1000);

        text_view_progress2.setText(timeLeftString2);
        ColorStateList color = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.green_700));

        progressBar2.setProgressTintList(color);

    }
    /**
     * Draws one row per Car showing its nrrej and highlights the row at setCar. Taps turn into
     * actions on the activity: a row tap selects that row and fetches, edit opens the form on that
     * row, and delete removes it from both carslist and cars. It reads and writes the activity's
     * cars and setCar directly.
     */
    public class CarAdapter extends ArrayAdapter<Car> {

        private ArrayList<Car> carslist;
        /**
         * -1 means no row. The value is shifted down when a row above it is deleted.
         */
        private int lastCheckedPosition = -1;

        public CarAdapter(Context context, ArrayList<Car> carslist) {
            // Resource id 0 because getView inflates R.layout.item_car itself. carslist starts as
            // the same list object passed in, which here is the activity's carsList.
            super(context, 0, carslist);
            this.carslist = carslist;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItemView = convertView;
            // Reuses a recycled row view when one is given. Listeners are set again on every call,
            // so each one captures the current position.
            if (listItemView == null) {
                listItemView = LayoutInflater.from(getContext()).inflate(R.layout.item_car, parent, false);
            }

            TextView carNumberTextView = listItemView.findViewById(R.id.car_number_textView);
            ImageButton deleteButton = listItemView.findViewById(R.id.delete_button);
            ImageButton editButton = listItemView.findViewById (R.id.edit_button) ;

// Pobierz obiekt Car na pozycji
            Car car = carslist.get(position);

// Ustaw numer samochodu na TextView
            carNumberTextView.setText(car.getNrrej());


// Ustaw słuchacz kliknięcia na tło item.xml
            listItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastCheckedPosition = position;
                    notifyDataSetChanged();
                }
            });

// Ustaw słuchacz kliknięcia wybierający samochód (zastępuje poprzedni)
            listItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uaktualnij wybraną pozycję i wywołaj odświeżenie adaptera
                    lastCheckedPosition = position;
                    notifyDataSetChanged();

                    // Pobierz wybrany numer samochodu i wykonaj odpowiednie akcje
                    final String nrRej = carNumberTextView.getText().toString();
                    // A click handler already runs on the UI thread, so this Runnable runs at
                    // once. setCar is changed and stored before loadData reads it.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCar = position;
                            Log.d("postion",String.valueOf(position));
                            zapiszDoSharedPreferences("setCar",setCar,"int");
                            loadData();
                            // Shows the tapped row's text at once; the response may replace it
                            // with the returned nrrej.
                            text_nrRej.setText(nrRej);
                            Log.d("NR rejUI", nrRej);
                        }
                    });
                    Log.d("NR rej", nrRej);
                }
            });

// Ustaw przycisk usuwania pozycji, tylko jeśli lista zawiera więcej niż jeden samochód
            if (carslist.size() == 1) {
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
            }
                // The listener is set even when the button is hidden. Deletion happens only after
                // the dialog's positive button is pressed.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pytaj użytkownika o potwierdzenie usunięcia


                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("Czy na pewno chcesz usunąć ten rekord?")
                                .setCancelable(false)
                                .setPositiveButton("Usuń", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Usuń pozycję z listy
                                        carslist.remove(position);

                                        if (lastCheckedPosition == position) {
                                            lastCheckedPosition = -1;
                                        } else if (lastCheckedPosition > position) {
                                            lastCheckedPosition--;
                                        }
                                        // Usuń pozycję z tablicy cars
                                        if (position < cars.length - 1) {
                                            // Utwórz nową tablicę bez pozycji do usunięcia
                                            String[][] newCars = new String[cars.length - 1][];
                                            // Skopiuj elementy przed pozycją do usunięcia
                                            System.arraycopy(cars, 0, newCars, 0, position);
                                            // Skopiuj elementy po pozycji do usunięcia
                                            System.arraycopy(cars, position + 1, newCars, position, cars.length - position - 1);
                                            // Przypisz nową tablicę do cars
                                            cars = newCars;
                                        } else {
                                            // Usuń ostatnie pozycję
                                            cars = Arrays.copyOf(cars, cars.length - 1);
                                        }

                                        // Wywołaj metodę odświeżającą adapter
                                        notifyDataSetChanged();

                                        // Ustaw setCar na poprzednią pozycję lub 0, jeśli usunięto pierwszą pozycję
                                        if (position > 0) {
                                            setCar = position - 1;
                                        } else {
                                            setCar = 0;
                                        }
                                        zapiszDoSharedPreferences("setCar", setCar, "int");
                                        // Zapisz zaktualizowaną listę samochodów w SharedPreferences

                                        zapiszDoSharedPreferences("cars", cars, "tablica");

                                    }
                                })
                                .setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }

                                });
                        AlertDialog alert = builder.create();
                        alert.show();


                    }
                });


// Ustaw słuchacz kliknięcia na przycisk edycji
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // edit true makes the next save overwrite this position, which becomes setCar
                    // here. The form is filled from cars, not from carsList.
                    edit = true;  // Ustaw true, ponieważ w trybie edycji
                    text_ID.setText(cars[position][0]);  // Ustaw ID samochodu
                    text_PIN.setText(cars[position][1]);  // Ustaw PIN samochodu
                    setCar = position;  // Zapisz pozycję do edycji
                    notifyDataSetChanged();  // Odśwież adapter, aby zaktualizować wygląd listy

// Przełącz widoczność ekranów
                    if (ekran3.getVisibility() == View.VISIBLE) {
                        ekran3.setVisibility(View.GONE);
                        ekran1.setVisibility(View.GONE);
                        ekran2.setVisibility(View.VISIBLE);
                    } else {
                        ekran3.setVisibility(View.VISIBLE);
                        ekran1.setVisibility(View.GONE);
                        ekran2.setVisibility(View.GONE);
                    }

                }
            });


// Ustaw tło pozycji zaznaczonej na kolor zielony
            if (position == setCar) {
                listItemView.setBackgroundResource(R.color.green_200);
            }else {
                listItemView.setBackgroundResource(android.R.color.transparent);
            }

            return listItemView;


        }

        // Aktualizacja listy samochodów
        public void setCarsList(ArrayList<Car> carsList) {
            // ArrayAdapter takes its item count from the list given to its constructor. Here that
            // is the same object, so count and rows agree.
            this.carslist = carsList;
            notifyDataSetChanged();
        }
    }
    // MODEL DO OBSLUTGI DANYCH W TZANSMISJI
    public class Car {
        /**
         * Mirrors one row of cars as {id, pin, nrrej} in the same order. It is an inner class, so
         * instances are created from MainActivity code, and setNrrej updates the row in place when
         * a response arrives.
         */
        public String id;
        public String pin;
        public String nrrej;
        private boolean isSelected;

        public Car(String id, String pin, String nrrej) {
            this.id = id;
            this.pin = pin;
            this.nrrej = nrrej;
            isSelected = false;
        }

        public String getId() {
            return id;
        }
        public void setId(String id) {
            this.id = id;
        }
        public String getPin() {
            return pin;
        }

        public void setPin(String pin) {
            this.pin = pin;
        }

        public String getNrrej() {
            return nrrej;
        }

        public void setNrrej(String nrrej) {
            this.nrrej = nrrej;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }
}
