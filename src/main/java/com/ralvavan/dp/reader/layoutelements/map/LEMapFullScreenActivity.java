package com.ralvavan.dp.reader.layoutelements.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

/**
 * The map of an element alone on the screen, from the element's description ("ExtraDescription")
 * and where its map looked ("ExtraCameraPosition"); its quit button or back closes it, handing the
 * description and where the map looks then back to the reader (result of request 6000), when the
 * map provider tells it.
 */
public class LEMapFullScreenActivity extends Activity
{
    public static final String EXTRA_DESCRIPTION = "ExtraDescription";
    public static final String EXTRA_CAMERA_POSITION = "ExtraCameraPosition";

    protected LEMap map;
    private LEMapDescription description;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        description = (LEMapDescription) getIntent().getSerializableExtra(EXTRA_DESCRIPTION);
        map = new LEMap(this);
        map.setFullScreenEnable(true);
        // Restores the map's saved state after a re-creation; null on a first start.
        map.setBundle(savedInstanceState);
        map.setLayoutElementDescription(description);
        setContentView(map, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        map.loadManually();
        // The given camera is applied after loading; with none, the map stays at the element's
        // start position.
        CameraPosition2 cameraPosition = (CameraPosition2) getIntent().getSerializableExtra(EXTRA_CAMERA_POSITION);
        if (cameraPosition != null)
        {
            map.setCameraPosition(cameraPosition);
        }
        map.getQuitFullScreenButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The map follows the activity's life: resumed after the activity, paused before it.
        map.onActivityResume();
    }

    @Override
    protected void onPause()
    {
        map.onActivityPause();
        super.onPause();
    }

    @Override
    public void finish()
    {
        // With no position known the result is left unset and stays RESULT_CANCELED, so the reader
        // gets nothing back.
        CameraPosition2 cameraPosition = map.getCameraPosition();
        if (cameraPosition != null)
        {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_DESCRIPTION, description).putExtra(EXTRA_CAMERA_POSITION, cameraPosition));
        }
        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        // Unloaded, then destroyed, before the activity goes.
        map.unload();
        map.destroy();
        super.onDestroy();
    }
}
