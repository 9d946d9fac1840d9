/*
 * Lets the user override the stored dosage and the cycle limit of the selected LPS. onResume loads
 * the LPS record and any earlier overrides from the application-wide GlobalData. It then sets the
 * slider, the checkboxes, the limit field and the step buttons from them. The slider listener and
 * the step buttons change only the screen and the fields here. Only ButtonEditTherapyOk writes
 * back to GlobalData, storing dosage 0 and limit 255 as "no override", while ButtonCancel leaves
 * without writing. The data source is opened in onResume and closed in onPause.
 */
package de.dortedex.lpsmanager;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Für Änderungen der Therapie stehen folgende Optionen zur Verfügung:
 * -Änderung der Applikationsmenge
 * -Festlegung der maximalen Zyklenanzahl
 */

public class SetTherapyActivity extends AppCompatActivity {
    private static final String LOG_TAG = "LPS";
    /**
     * Opened in onResume and closed in onPause, so it can only be used while the activity is in
     * the foreground.
     */
    private UserMemoDataSource dataSource;
    lpsMemo lpsMemo;
    DeviceMemo DeviceMemo;
    CheckBox checkBox_thpmodifi, checkBox_thplimit;
    TextView textView_thpdos;
    SeekBar seekBar_thpdos;
    EditText editText_thplimit;
    ImageButton imageButton_therapy_inclimit, imageButton_therapy_declimit;
    /**
     * lps_dosage follows the slider. lps_limit holds a cap from 1 to 254, with 255 meaning
     * unlimited. lps_size is the length returned by getLpselements() and is used with the dosage
     * to estimate the run time.
     */
    private int lps_dosage, lps_limit, lps_size;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settherapy);
        Log.d(LOG_TAG,"Das Datenquellen-Objekt wird angelegt.");
        dataSource = new UserMemoDataSource(this);
        // The slider listener is registered once here. onResume only looks the views up again and
        // sets their state.
        SeekbarDosage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG,"Die Datenquelle wird geöffnet.");
        // Reopened on every resume, because onPause closes it.
        dataSource.open();
        checkBox_thpmodifi = (CheckBox)findViewById(R.id.checkBox_thpmodifi);
        textView_thpdos = (TextView) findViewById(R.id.textView_thpdos);
        seekBar_thpdos = (SeekBar) findViewById(R.id.seekBar_thpdos);
        checkBox_thplimit = (CheckBox)findViewById(R.id.checkBox_thplimit);
        editText_thplimit = (EditText)findViewById(R.id.editText_thplimit);
        imageButton_therapy_inclimit = (ImageButton) findViewById(R.id.imageButton_therapy_inclimit);
        imageButton_therapy_declimit = (ImageButton) findViewById(R.id.imageButton_therapy_declimit);
        //Daten aus der Global-Class lesen
        GlobalData globalData = ((GlobalData) getApplicationContext());
        // With no LPS selected (id 0 or below), the views keep their layout defaults and the
        // fields here keep their previous values.
        if (globalData.getLpsId() > 0) {
            //LPS Daten einlesen
            lpsMemo = dataSource.getDataLpsMemo(globalData.getLpsId());
            lps_size = lpsMemo.getLpselements().length();
            // A stored dosage of 0 means no override. The record's dosage is shown, and the slider
            // stays locked until the modify box is checked.
            if (globalData.getLpsDosage() == 0) {
                lps_dosage = lpsMemo.getLpsdosage();
                checkBox_thpmodifi.setChecked(false);
                seekBar_thpdos.setEnabled(false);
            } else {
                lps_dosage = globalData.getLpsDosage();
                checkBox_thpmodifi.setChecked(true);
                seekBar_thpdos.setEnabled(true);
            }
           //Anzeige der aktuell gesetzten Dosis mit berechneter Applikationsdauer
            int exetime =  lps_size * 60 * lps_dosage / 1000;
            // exetime is size × 60 × dosage / 1000 seconds, split into hours, minutes and seconds.
            // For example, size 50 and dosage 200 give 50·60·200/1000 = 600 s, shown as 00h 10min
            // 00s. Integer division drops any fraction of a second.
            textView_thpdos.setText(getResources().getString(R.string.textView_applabel_dosage)+ " "
                    + lps_dosage + " " +getResources().getString(R.string.textView_therapy_dostime)+ " "
                    + String.format("%02dh %02dmin %02ds", (exetime/3600), (exetime % 3600) / 60, (exetime % 60)));
            // This may fire the slider listener, which rebuilds the same label from lps_dosage.
            seekBar_thpdos.setProgress(lps_dosage);
            // A stored limit of 0 likewise falls back to the record's limit.
            if (globalData.getLpsLimit()==0) {
                lps_limit = lpsMemo.getLpslimit();
            } else {
                lps_limit = globalData.getLpsLimit();
            }
            // 255 counts as unlimited. Below it, the box is checked and the field can be edited.
            // The up button works only below 254 and the down button only above 1, so stepped
            // values stay within 1 to 254.
            if (lps_limit < 255) {
                checkBox_thplimit.setChecked(true);
                editText_thplimit.setText(String.valueOf(lps_limit));
                editText_thplimit.setEnabled(true);
                if (lps_limit < 254) {
                    imageButton_therapy_inclimit.setEnabled(true);
                    imageButton_therapy_inclimit.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                } else {
                    imageButton_therapy_inclimit.setEnabled(false);
                    imageButton_therapy_inclimit.setBackgroundColor(Color.GRAY);
                }
                if (lps_limit > 1) {
                    imageButton_therapy_declimit.setEnabled(true);
                    imageButton_therapy_declimit.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                } else {
                    imageButton_therapy_declimit.setEnabled(false);
                    imageButton_therapy_declimit.setBackgroundColor(Color.GRAY);
                }
            } else {
                // For an unlimited cap, the field shows the unlimited text and both step buttons
                // are greyed out.
                checkBox_thplimit.setChecked(false);
                editText_thplimit.setText(getResources().getString(R.string.textView_appitems_unlimited));
                editText_thplimit.setEnabled(false);
                imageButton_therapy_inclimit.setEnabled(false);
                imageButton_therapy_inclimit.setBackgroundColor(Color.GRAY);
                imageButton_therapy_declimit.setEnabled(false);
                imageButton_therapy_declimit.setBackgroundColor(Color.GRAY);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOG_TAG,"Die Datenquelle wird geschlossen.");
        // Pairs with the open in onResume.
        dataSource.close();
    }

    /**
     * Nutzung der Seekbar für die Auswahl der Dosis
     */
    private void SeekbarDosage() {
        textView_thpdos = (TextView) findViewById(R.id.textView_thpdos);
        //Seekbar-Regelelement einbinden
        seekBar_thpdos = (SeekBar) findViewById(R.id.seekBar_thpdos);
        // The listener keeps lps_dosage in step with the slider, whether the user moved it or code
        // did. It redraws the label with the same run-time formula as onResume.
        seekBar_thpdos.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        // Sichtbaren Wert des Zahlenfeldes setzen
                        lps_dosage = progressValue;
                        // Uses lps_size from the last onResume. Before any LPS is loaded it is 0,
                        // so the run time shows as zero.
                        int exetime =  lps_size * 60 * lps_dosage / 1000;
                        textView_thpdos.setText(getResources().getString(R.string.textView_applabel_dosage)+ " "
                                + lps_dosage + " " +getResources().getString(R.string.textView_therapy_dostime)+ " "
                                + String.format("%02dh %02dmin %02ds", (exetime/3600), (exetime % 3600) / 60, (exetime % 60)));
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nichts ist zu machen
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // nichts ist zu machen
                    }
                }
        );
    }

    /**
     * Setzen der Checkbox zum Aktivieren der Dosis-Modifikation
     */
    public void CheckboxModifyDosage(View v) {
        //Seekbar-Regelelement einbinden
        seekBar_thpdos = (SeekBar) findViewById(R.id.seekBar_thpdos);
        // Only the slider is locked here; lps_dosage keeps its value, and ButtonEditTherapyOk
        // hands 0 on for an unchecked box.
        boolean checked = ((CheckBox) v).isChecked();
        if (checked) {
            seekBar_thpdos.setEnabled(true);
        } else {
            seekBar_thpdos.setEnabled(false);
        }
    }

    /**
     * Setzen der Checkbox zur Beschränkung der Applikationen des Users
     */
    public void CheckboxUseLimit(View v) {
        editText_thplimit = (EditText)findViewById(R.id.editText_thplimit);
        imageButton_therapy_inclimit = (ImageButton) findViewById(R.id.imageButton_therapy_inclimit);
        imageButton_therapy_declimit = (ImageButton) findViewById(R.id.imageButton_therapy_declimit);
        boolean checked = ((CheckBox) v).isChecked();
        if (checked) {
            //Setzen des Eingabefeldes
            int limit;
            // Starts from the last applied limit. When that is unlimited (255), the field is left
            // empty and 35 is used only to set the step buttons. The first up press then fills in
            // 35 and steps from it, giving 36.
            limit = lps_limit;
            editText_thplimit.setEnabled(true);
            if (limit < 255) {
                editText_thplimit.setText(String.valueOf(limit));
            } else {
                editText_thplimit.setText("");
                limit = 35;
            }
            if (limit < 254) {
                imageButton_therapy_inclimit.setEnabled(true);
                imageButton_therapy_inclimit.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            } else {
                imageButton_therapy_inclimit.setEnabled(false);
                imageButton_therapy_inclimit.setBackgroundColor(Color.GRAY);
            }
            if (limit > 1) {
                imageButton_therapy_declimit.setEnabled(true);
                imageButton_therapy_declimit.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            } else {
                imageButton_therapy_declimit.setEnabled(false);
                imageButton_therapy_declimit.setBackgroundColor(Color.GRAY);
            }
        } else {
            // Unchecking resets only the screen. lps_limit becomes 255 only when OK is pressed.
            editText_thplimit.setEnabled(false);
            editText_thplimit.setText(getResources().getString(R.string.textView_appitems_unlimited));
            imageButton_therapy_inclimit.setEnabled(false);
            imageButton_therapy_inclimit.setBackgroundColor(Color.GRAY);
            imageButton_therapy_declimit.setEnabled(false);
            imageButton_therapy_declimit.setBackgroundColor(Color.GRAY);
        }
    }

    /**
     * Ausführen der Begrenzung der Applikationen eines Users durch Setzen der Buttons und des Editfields
     */
    public void ButtonLimitUp(View v) {
        imageButton_therapy_inclimit = (ImageButton) findViewById(R.id.imageButton_therapy_inclimit);
        imageButton_therapy_declimit = (ImageButton) findViewById(R.id.imageButton_therapy_declimit);
        editText_thplimit = (EditText)findViewById(R.id.editText_thplimit);
        int limit;
        // An empty field is filled first, so Integer.parseInt gets a number. It takes lps_limit,
        // or 35 when lps_limit is above 254. More than three digits count as 255, above the range.
        if (TextUtils.isEmpty(editText_thplimit.getText().toString())) {
            if (lps_limit > 254) {
                editText_thplimit.setText("35");
            } else {
                editText_thplimit.setText(String.valueOf(lps_limit));
            }
        }
        limit = editText_thplimit.length() > 3 ? 255 : Integer.parseInt(editText_thplimit.getText().toString());
        // For example, 253 becomes 254 and the up button stays enabled. A further press leaves 254
        // unchanged and greys the button.
        if (limit < 254) {
            imageButton_therapy_inclimit.setEnabled(true);
            imageButton_therapy_inclimit.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            limit += 1;
            editText_thplimit.setText(String.valueOf(limit));
        } else {
            imageButton_therapy_inclimit.setEnabled(false);
            imageButton_therapy_inclimit.setBackgroundColor(Color.GRAY);
         }
        // Re-enables the down button once the value exceeds 1. This method never disables it.
        if (limit > 1) {
            imageButton_therapy_declimit.setEnabled(true);
            imageButton_therapy_declimit.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Ausführen der Begrenzung der Applikationen eines Users durch Setzen der Buttons und des Editfields
     */
    public void ButtonLimitDown(View v) {
        imageButton_therapy_inclimit = (ImageButton) findViewById(R.id.imageButton_therapy_inclimit);
        imageButton_therapy_declimit = (ImageButton) findViewById(R.id.imageButton_therapy_declimit);
        editText_thplimit = (EditText)findViewById(R.id.editText_thplimit);
        int limit;
        // Same empty-field fill as in ButtonLimitUp, so parseInt gets a number.
        if (TextUtils.isEmpty(editText_thplimit.getText().toString())) {
            if (lps_limit > 254) {
                editText_thplimit.setText("35");
            } else {
                editText_thplimit.setText(String.valueOf(lps_limit));
            }
        }
        // More than three digits count as 255, which the step below turns into 254.
        limit = editText_thplimit.length() > 3 ? 255 : Integer.parseInt(editText_thplimit.getText().toString());
        // For example, 2 becomes 1 and the down button stays enabled. A further press leaves 1
        // unchanged and greys the button.
        if (limit > 1) {
            imageButton_therapy_declimit.setEnabled(true);
            imageButton_therapy_declimit.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            limit -= 1;
            editText_thplimit.setText(String.valueOf(limit));
        } else {
            imageButton_therapy_declimit.setEnabled(false);
            imageButton_therapy_declimit.setBackgroundColor(Color.GRAY);
        }
        // Re-enables the up button once the value is below 254. This method never disables it.
        if (limit < 254) {
            imageButton_therapy_inclimit.setEnabled(true);
            imageButton_therapy_inclimit.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Abspeichern der Änderungen und Rückkehr
     */
    public void ButtonEditTherapyOk(View v) {
        // Both values go to GlobalData in their "no override" form when unchecked: dosage 0 and
        // limit 255. onResume reads them back under the same meaning. The slider's dosage stays in
        // lps_dosage, so a check after a refused OK still hands it on.
        checkBox_thpmodifi = (CheckBox)findViewById(R.id.checkBox_thpmodifi);
        int dosage = lps_dosage;
        if (checkBox_thpmodifi.isChecked() == false) {
            dosage = 0;
        }
        checkBox_thplimit = (CheckBox)findViewById(R.id.checkBox_thplimit);
        if (checkBox_thplimit.isChecked() == false) {
            lps_limit = 255;
        } else {
            int limit;
            editText_thplimit = (EditText) findViewById(R.id.editText_thplimit);
            // An empty field, or a value outside 1 to 254, sets an error on the field and returns
            // before GlobalData is touched or the activity finishes. More than three digits count
            // as 255, so they are refused as well.
            if (TextUtils.isEmpty(editText_thplimit.getText().toString())) {
                editText_thplimit.setError(getString(R.string.text_errorMessage_empty));
                return;
            }
            limit = editText_thplimit.length() > 3 ? 255 : Integer.parseInt(editText_thplimit.getText().toString());
            if (!(limit > 0 && limit < 255)) {
                editText_thplimit.setError(getString(R.string.text_errorMessage_outoflimit));
                return;
            }
            // lps_limit changes only after the entered value passes the check.
            lps_limit = limit;
        }
        GlobalData globalData = (GlobalData) getApplicationContext();
        globalData.setLpsDosage(dosage);
        globalData.setLpsLimit(lps_limit);
        // The activity closes only after both values are stored.
        finish();
    }

    /**
     * Abbruch der Änderungen und Rückkehr
     */
    public void ButtonCancel(View v) {
        // Leaves without writing to GlobalData, so any slider or limit changes made here are
        // dropped. The next onResume reloads the stored values.
        finish();
    }
}
