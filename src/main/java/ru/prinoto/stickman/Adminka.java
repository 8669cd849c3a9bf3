/*
 * Lists purchase records from the local purchase database and lets them be added or removed by
 * hand. Each list row comes from a cursor over all purchased items and has a delete button. A
 * header above the list holds a spinner of fixed catalog IDs and an add button. Choosing an item
 * in the spinner stores its ID in mId; the add button inserts that ID and then has the manifest
 * prepare all content again. The database is opened in onCreate and closed in onDestroy.
 */
package ru.prinoto.stickman;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.R;

import java.util.Arrays;
import java.util.List;

import roboguice.activity.RoboListActivity;

import ru.prinoto.stickman.bullying.PurchaseDatabase;
import ru.prinoto.stickman.units.Manifest;

public class Adminka extends RoboListActivity implements AdapterView.OnItemSelectedListener {

    ListAdapter mAdapter;

    CatalogAdapter mSpinAdapter;

    /**
     * Catalog ID last reported by the spinner; it is null until onItemSelected runs, and the add
     * button inserts it as is.
     */
    private String mId;

    SceneManager mSceneManager = SceneManager.getInstance();

    PurchaseDatabase mPurchaseDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPurchaseDatabase = new PurchaseDatabase(this);

        final Cursor cur = mPurchaseDatabase.queryAllPurchasedItems();
        // The activity manages this cursor's lifecycle, deactivating and requerying it along with
        // the activity.
        startManagingCursor(cur);

        // The third argument turns on auto-requery, so the list reloads when the cursor reports
        // that its content changed.
        mAdapter = new CursorAdapter(this, cur, true) {
            @Override
            public View newView(Context context, Cursor cursor,
                    ViewGroup parent) {
                return LayoutInflater.from(Adminka.this).inflate(R.layout.adminka_row, null);
            }
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // The row's purchase ID is read from the _id column and captured by the delete
                // listener, so each button deletes the record its row was bound to.
                final String id = cursor.getString(cursor.getColumnIndex("_id"));

                TextView tw = (TextView) view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.adm_tw);
                tw.setText(id);

                Button del = (Button) view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.adm_del);
                del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPurchaseDatabase.deletePurchase(id);
                        notifyDataSetInvalidated();
                    }
                });
            }
        };

        View header = LayoutInflater.from(this).inflate(R.layout.adminka_header, null);

        /*
        * Init header
        */
        Spinner spin = (Spinner) header.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.adm_sel);
        Button add = (Button) header.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.adm_add);

        mSpinAdapter = new CatalogAdapter(this);
        spin.setAdapter(mSpinAdapter);
        spin.setOnItemSelectedListener(this);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inserts whatever mId holds at tap time; prepareAll then rebuilds
                // purchase-dependent content, but the list itself is not told to reload here.
                mPurchaseDatabase.insertPurchase(mId);
                Manifest.getInstance().prepareAll();
            }
        });

        // The header is added before setAdapter because older platform versions reject
        // addHeaderView once an adapter is set.
        getListView().addHeaderView(header);
        getListView().setAdapter(mAdapter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database is closed only after super.onDestroy has run.
        mPurchaseDatabase.close();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        mId = mSpinAdapter.getItem(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Spinner adapter over a fixed list of six catalog IDs, added in list order, so spinner
     * position 0 is "all".
     */
    private class CatalogAdapter extends ArrayAdapter<String> {

        private List<String> mCatalog = Arrays.asList("all", "christmas", "newstickman", "editor", "zalivka.pc", "combo_rigid");

        public CatalogAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_item);

            for (String element : mCatalog) {
                add(element);
            }

            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public View getDropDownView(int position, View convertView,
                ViewGroup parent) {
            // Each drop-down row's enabled state follows isEnabled for its position, so a position
            // the adapter disables shows as disabled in the list.
            View view = super.getDropDownView(position, convertView, parent);
            view.setEnabled(isEnabled(position));
            return view;
        }
    }
}
