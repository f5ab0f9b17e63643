/*
 * Holds display settings for a browse bar: colour, height, translucency, position, visibility and
 * whether it is enabled, with defaults set on the fields. getBackgroundColor combines the colour
 * and the translucency flag into one ARGB value.
 */
package com.ralvavan.dp.reader.model.gui;

import android.graphics.Color;
import android.support.annotation.ColorInt;

import com.ralvavan.framework.utils.annotation.IntEnum;
import com.ralvavan.framework.utils.annotation.IntEnumValue;

public class BrowseBarDescription {
    
    /**
     * These are the values accepted for _position, as listed by its IntEnum annotation.
     */
    public static final int POSITION_BOTTOM = 0;
    public static final int POSITION_TOP = 1;
    
    // --------------------
    // MEMBERS
    // --------------------
    @ColorInt
    private int _color = Color.rgb(50, 50, 50);
    private int _height = 44;
    private boolean _translucent = true;
    @IntEnum(items = {
            @IntEnumValue(label="POSITION_BOTTOM", value=POSITION_BOTTOM),
            @IntEnumValue(label="POSITION_TOP", value=POSITION_TOP)
    })
    private int _position = POSITION_BOTTOM;
    private boolean _alwaysVisible = false;
    private boolean _enable = true;

    public int getColor() {
        return _color;
    }
    
    public void setColor(int color) {
        this._color = color;
    }
    
    public int getHeight() {
        return _height;
    }
    
    public void setHeight(int height) {
        this._height = height;
    }
    
    public boolean isTranslucent() {
        return _translucent;
    }
    
    public void setTranslucent(boolean translucent) {
        this._translucent = translucent;
    }
    
    public void setPosition(int position){
        _position = position;
    }
    
    public int getPosition(){
        return _position;
    }
    
    public void setAlwaysVisible(boolean alwaysVisible) {
        _alwaysVisible = alwaysVisible;
    }

    public boolean isAlwaysVisible() {
        return _alwaysVisible;
    }
    
    public void setEnable(boolean enable) {
        _enable = enable;
    }

    public boolean isEnable() {
        return _enable;
    }
    
    public int getBackgroundColor() {
        // Keeps the red, green and blue bytes of the colour and replaces its alpha with 0x90 when
        // translucent, or 0xFF otherwise. Example: the default rgb(50, 50, 50), which is
        // 0xFF323232, becomes 0x90323232.
        final int alpha = _translucent ? 0x90 : 0xFF;
        final int opaqueColor = getColor() & 0x00FFFFFF;

        return (alpha << 24) | opaqueColor;
    }
}
