/*
 * Shows every non-final field of the object in the static sRef as a list row and lets the user
 * edit it in a dialog, reading and writing the field through reflection. The caller must set sRef
 * and sRefresher before starting the activity. onCreate then builds a ListView whose adapter
 * collects the fields of sRef's class and each superclass below Object. Clicking a row's value
 * button opens an AlertDialog whose content comes from a ValueSelector chosen by getSelector. OK
 * writes the selector's value back with Field.set, runs sRefresher and makes the list rebind every
 * row. onStop clears both statics when the activity is finishing.
 */
package com.ralvavan.AFDebugTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvavan.framework.utils.annotation.IntEnum;
import com.ralvavan.framework.utils.annotation.IntEnumValue;
import com.ralvavan.framework.utils.color.ColorUtils;
import com.ralvavan.framework.utils.view.DensityUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModelEditor extends Activity {
    /**
     * The object being edited, shared by the adapter, every row and every dialog; each read and
     * write goes through it.
     */
    public static Object sRef = null;
    /**
     * Run after each successful write so the owner of sRef can react to the new value.
     */
    public static Runnable sRefresher = null;

    /**
     * getView supplies the dialog body; getValue is called only when OK is pressed, and a null
     * result means nothing is written.
     */
    private interface ValueSelector {
        public View getView();
        public Object getValue();
    }
    /**
     * The checkbox selector
     */
    private static class BooleanValueSelector implements ValueSelector {
        private CheckBox _view;

        public BooleanValueSelector(Context context, final Object defaultValue)
        {
            // Double-brace anonymous subclass: the initializer runs after the CheckBox
            // constructor; defaultValue must be a Boolean or the cast throws.
            _view = new CheckBox(context) {{
                setChecked((Boolean) defaultValue);
            }};
        }

        @Override
        public View getView() {
            return _view;
        }

        @Override
        public Object getValue() {
            return _view.isChecked();
        }
    }
    /**
     * An EditText which displays the default input value, and contains behavior for any text-related
     * input types
     */
    private static class TextValueSelector implements ValueSelector {
        protected EditText _view;
        public TextValueSelector(final Context context, final Object defaultValue) {
            final int dp8 = DensityUtils.dpToPx(8);

            _view = new EditText(context) {{
                // String.valueOf turns any value object into its text, so the field's current
                // value is the editable starting text.
                setText(String.valueOf(defaultValue));
                setPadding(dp8, dp8, dp8, dp8);
            }};
        }

        @Override
        public View getView() {
            return _view;
        }

        @Override public Object getValue() {
            // The raw text is returned unchanged, which is what a String field receives.
            return _view.getText().toString();
        }
    }
    /**
     * A read-only selector that displays values which can't be edited rather than hiding them
     */
    private static class TextDisplayer implements ValueSelector {
        protected TextView _view;
        public TextDisplayer(final Context context, final Object defaultValue) {
            final int dp8 = DensityUtils.dpToPx(8);

            _view = new TextView(context) {{
                setText(String.valueOf(defaultValue));
                setPadding(dp8, dp8, dp8, dp8);
            }};
        }

        @Override
        public View getView() {
            return _view;
        }

        @Override public Object getValue() {
            // Null makes the OK handler skip the write, so fields shown this way are never
            // changed.
            return null;
        }
    }
    private static abstract class SignedValueSelector extends TextValueSelector {
        public SignedValueSelector(final Context context, final Object defaultValue) {
            super(context, defaultValue);
            // Signed number keyboard without a decimal point, used for int and long fields.
            _view.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_SIGNED);
        }
    }
    private static class IntValueSelector extends SignedValueSelector {
        public IntValueSelector(final Context context, final Object defaultValue) {
            super(context, defaultValue);
        }

        @Override public Object getValue() {
            // Integer.valueOf throws NumberFormatException on empty or out-of-range text such as
            // 2147483648; the OK handler catches it and the field keeps its old value.
            return Integer.valueOf( _view.getText().toString() );
        }
    }
    private static class LongValueSelector extends SignedValueSelector {
        public LongValueSelector(final Context context, final Object defaultValue) {
            super(context, defaultValue);
        }

        @Override public Object getValue() {
            // Same parsing rule as the int selector, but within long's range.
            return Long.valueOf( _view.getText().toString() );
        }
    }
    private static abstract class DecimalValueSelector extends TextValueSelector {
        public DecimalValueSelector(final Context context, final Object defaultValue) {
            super(context, defaultValue);
            // Number keyboard with a sign and a decimal point for float and double fields. Whatever
            // text is entered is parsed by Float or Double valueOf on OK.
            _view.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_SIGNED | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
        }

        @Override
        public View getView() {
            return _view;
        }
    }
    private static class FloatValueSelector extends DecimalValueSelector {
        public FloatValueSelector(final Context context, final Object defaultValue) {
            super(context, defaultValue);
        }
        @Override public Object getValue() {
            // A parse failure here is also caught in the OK handler, leaving the field unchanged.
            return Float.valueOf( _view.getText().toString() );
        }
    }
    private static class DoubleValueSelector extends DecimalValueSelector {
        public DoubleValueSelector(final Context context, final Object defaultValue) {
            super(context, defaultValue);
        }
        @Override public Object getValue() {
            return Double.valueOf( _view.getText().toString() );
        }
    }
    /**
     * The multiple-color selector
     */
    private static class ColorValueSelector implements ValueSelector {
        /**
         * One bar per ARGB channel, each covering one byte of _curColor.
         */
        SeekBar _seekBarA, _seekBarR, _seekBarG, _seekBarB;
        View _preview;
        /**
         * Working copy of the color, changed live by every bar and returned by getValue.
         */
        int _curColor;
        LinearLayout _root;

        public ColorValueSelector(final Context context, final Object defaultValue) {
            // defaultValue must be an Integer, as it is for the int fields that isColorField
            // accepts.
            _curColor = (Integer) defaultValue;
            final int dp8 = DensityUtils.dpToPx(8);
            _root = new TableLayout(context) {{
                setPadding(dp8, dp8, dp8, dp8);
                addView(new TableRow(context) {{
                    addView(new TextView(context) {{
                        setText("Preview");
                    }});
                    // Weight 1 lets the preview swatch take the rest of the row's width.
                    addView(_preview = new View(context) {{
                        setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                        ((TableRow.LayoutParams)getLayoutParams()).setMargins(dp8, 0, dp8, 0);
                    }});
                }});
                addView(new TableRow(context) {{
                    addView(new TextView(context) {{
                        setText("A");
                    }});
                    // Component 3 is the byte at bits 24 to 31, the alpha channel; 2, 1 and 0 are
                    // red, green and blue.
                    addView(_seekBarA = getSeekBar(context, 3));
                }});
                addView(new TableRow(context) {{
                    addView(new TextView(context) {{
                        setText("R");
                    }});
                    addView(_seekBarR = getSeekBar(context, 2));
                }});
                addView(new TableRow(context) {{
                    addView(new TextView(context) {{
                        setText("G");
                    }});
                    addView(_seekBarG = getSeekBar(context, 1));
                }});
                addView(new TableRow(context) {{
                    addView(new TextView(context) {{
                        setText("B");
                    }});
                    addView(_seekBarB = getSeekBar(context, 0));
                }});
            }};
            // Done after the layout is built because _preview is only assigned inside the
            // initializer above.
            _preview.setBackgroundColor(_curColor);
        }


        private SeekBar getSeekBar(Context context, final int component) {
            return new SeekBar(context) {{
                // Max 0xff so progress 0 to 255 maps exactly to one channel byte.
                setMax(0xff);
                // Example: _curColor 0x80FF4020 with component 1 gives (0x80FF4020 >> 8) & 0xff =
                // 0x40, so the green bar starts at 64.
                setProgress((_curColor >> (component * 8)) & 0xff);
                setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                // The listener is attached after setProgress, so setting the initial position does
                // not rewrite _curColor or touch the preview.
                setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        final int shift = component*8;
                        // Clears the channel's byte and puts in the new one: red (shift 16) moved
                        // to 0x10 turns 0x80FF4020 into 0x80004020 and then 0x80104020. Shifting
                        // alpha by 24 can set the sign bit, which int color values allow.
                        _curColor = (_curColor & ~(0xff << shift)) | (progress << shift);
                        _preview.setBackgroundColor(_curColor);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
            }};
        }

        @Override
        public View getView() {
            return _root;
        }
        @Override
        public Object getValue() {
            return _curColor;
        }
    }
    /**
     * The selector for enum types
     */
    private static class EnumIntValueSelector implements ValueSelector {
        /**
         * Lists the items of the field's IntEnum annotation, showing labels and carrying values as
         * item ids.
         */
        Spinner _spinner;

        public EnumIntValueSelector(final Context ctx, final IntEnum prototype, final Object defaultValue) {
            final int dp8 = DensityUtils.dpToPx(8);
            BaseAdapter spinnerAdapter = new BaseAdapter(){
                @Override public int getCount() {
                    return prototype.items().length;
                }
                @Override public Object getItem(int position) {
                    return prototype.items()[position].label();
                }
                @Override public long getItemId(int position) {
                    // The item's integer value serves as its id, and getValue reads it back
                    // through getSelectedItemId.
                    return prototype.items()[position].value();
                }
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    TextView ret = (TextView) convertView;
                    // A recycled TextView is reused and only its text is replaced.
                    if(convertView == null) {
                        ret = new TextView( ctx ) {{
                            setPadding(dp8, dp8, dp8, dp8);
                        }};
                    }
                    ret.setText(getItem(position).toString());
                    return ret;
                }
            };
            _spinner = new Spinner(ctx){{
                setAdapter(spinnerAdapter);
                setPadding(dp8, dp8, dp8, dp8);
            }};
            // Selects the first item whose value equals the current field value; if none matches,
            // the spinner keeps its default selection.
            for(int i=0; i<spinnerAdapter.getCount(); ++i) {
                if(spinnerAdapter.getItemId(i) == (Integer) defaultValue) {
                    _spinner.setSelection(i);
                    break;
                }
            }
        }

        @Override
        public View getView() {
            return _spinner;
        }

        @Override
        public Object getValue() {
            // The id started as an int item value, so narrowing it back to int loses nothing.
            return (int)_spinner.getSelectedItemId();
        }
    }
    /**
     * The root ModelEditor class start here
     */
    static ValueSelector getSelector(Context ctx, Field prototype,  Object defaultValue) {
        // defaultValue must be non-null; rows attach the click handler that calls this only when
        // the field's value is non-null.
        Class<?> c = defaultValue.getClass();
        ValueSelector selector = null;

             // Order matters: the color and enum checks come before the plain int check because
             // such fields are ints too, and a field with both annotations gets the color editor.
             // Any unlisted type falls through to the read-only display.
             if(c == boolean.class  || c == Boolean.class)  selector = new BooleanValueSelector(ctx, defaultValue);
        else if(isColorField(prototype))                    selector = new ColorValueSelector(ctx, defaultValue);
        else if(isEnumInt(prototype))                       selector = new EnumIntValueSelector(ctx, prototype.getAnnotation(IntEnum.class), defaultValue);
        else if(c == int.class     || c == Integer.class)   selector = new IntValueSelector(ctx, defaultValue);
        else if(c == long.class    || c == Long.class)      selector = new LongValueSelector(ctx, defaultValue);
        else if(c == float.class   || c == Float.class)     selector = new FloatValueSelector(ctx, defaultValue);
        else if(c == double.class  || c == Double.class)    selector = new DoubleValueSelector(ctx, defaultValue);
        else if(c == String.class)                          selector = new TextValueSelector(ctx, defaultValue);
        else                                                selector = new TextDisplayer(ctx, defaultValue);

        return selector;
    }

    private static boolean isColorField(Field prototype) {
        // Only a primitive int field with @ColorInt counts; an Integer field is edited as a plain
        // number.
        return prototype.getType() == int.class && prototype.getAnnotation(ColorInt.class) != null;
    }

    private static boolean isEnumInt(Field prototype) {
        return prototype.getType() == int.class && prototype.getAnnotation(IntEnum.class) != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both statics must be set before the activity starts. They are cleared once it finishes,
        // so starting it again without setting them throws here.
        if(sRef == null || sRefresher == null) {
            throw new RuntimeException("ModelEditor called without setting _ref or _refresher");
        }

        // The adapter reads sRef in its constructor, which is why the null check above must run
        // first.
        setContentView( new ListView(this) {{ setAdapter(new ModelEditorAdaptor()); }} );
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the references to the edited object and its refresher once the screen is closed;
        // a rotation or a return to the screen keeps them.
        if (isFinishing()) {
            sRef = null;
            sRefresher = null;
        }
    }

    private class ModelEditorAdaptor extends BaseAdapter {
        /**
         * Filled subclass-first: the runtime class's declared fields, then each superclass's in
         * turn.
         */
        List<Field> _fields = new ArrayList<Field>();
        public ModelEditorAdaptor() {
            Class c = sRef.getClass();
            // Stops before reaching Object itself.
            while(c.getSuperclass() != null) {
                addAllFields(c);
                c = c.getSuperclass();
            }
        }
        private void addAllFields(Class c) {
            for(Field f : c.getDeclaredFields()) {
                int mods = f.getModifiers();
                // Needed so Field.get and Field.set work on non-public fields; this also runs for
                // final fields, which are then left out.
                if (! Modifier.isPublic(mods))
                    f.setAccessible(true);
                // Static non-final fields are kept too; item.get(sRef) reads them as well.
                if(! Modifier.isFinal(mods))
                    _fields.add(f);
            }
        }
        @Override
        public int getCount() {
            return _fields.size();
        }

        @Override
        public Object getItem(int position) {
            return _fields.get(position);
        }

        @Override
        public long getItemId(int position) {
            return _fields.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ModelEditorItemView view = (ModelEditorItemView) convertView;
            final Field item = (Field) getItem(position);
            if(view == null) {
                view = new ModelEditorItemView(ModelEditor.this);
            } else {
                // A recycled row may have been a color row with a tinted background and contrast
                // text, so other fields reset both, taking the text color from the name view's
                // default.
                if(!isColorField(item)) {
                    view._value.getBackground().setColorFilter(null);
                    view._value.setTextColor(view._name.getTextColors().getDefaultColor());
                }
            }
            // A recycled row keeps no click handler of the field it showed before.
            view._value.setOnClickListener(null);
            try {
                view._name.setText(item.getName());
                view._type.setText(item.getType().toString());
                // Read fresh on every bind, so after notifyDataSetInvalidated each row shows the
                // value just written.
                final Object value = item.get(sRef);
                if(isColorField(item)) {
                    int colorValue = (Integer) value;
                    view._value.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
                    view._value.setTextColor( ColorUtils.contrastColor( colorValue ) );
                    view._value.setText(Integer.toHexString(colorValue));
                }
                else if(isEnumInt(item)){
                    IntEnum enumData = item.getAnnotation(IntEnum.class);
                    int curValue = (Integer)value;
                    // The loop does not stop at a match, so when several items share a value the
                    // last matching label is shown.
                    for(int i=0; i<enumData.items().length; ++i) {
                        IntEnumValue curItem = enumData.items()[i];
                        if(curItem.value() == curValue) {
                            view._value.setText(curItem.label());
                        }
                    }
                }
                else {
                    view._value.setText(String.valueOf(value));
                }
                // A null value gets no click handler, so null fields cannot be edited, which also
                // keeps getSelector from receiving null.
                if(value != null) {
                    view._value.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The selector starts from the value captured when the row was
                                // bound; writes rebind rows, refreshing this capture.
                                final ValueSelector selector = getSelector(ModelEditor.this, item, value);
                                if (selector == null)
                                    throw new RuntimeException("No selector for type " + item.getType());

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ModelEditor.this);
                                alertDialog.setTitle("Edit " + item.getName());
                                alertDialog.setView(selector.getView());

                                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Parse failures from the number selectors surface
                                            // here and reach the catch, so the field, the
                                            // refresher and the list stay untouched.
                                            Object v = selector.getValue();
                                            if (v != null) {
                                                // Field.set unboxes the value for primitive fields;
                                                // it must match the field's type, which getSelector
                                                // ensures by picking the selector from the value's
                                                // class.
                                                item.set(sRef, v);
                                                sRefresher.run();
                                                // Invalidation makes the list rebind every row, not
                                                // only the edited one, so all values are read from
                                                // sRef again.
                                                ModelEditorAdaptor.this.notifyDataSetInvalidated();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On any reflection failure the row shows the field's name with no value.
                view._value.setText(null);
            }
            return view;
        }
    }

    private static class ModelEditorItemView extends LinearLayout
    {
        public TextView _name, _type;
        public Button _value;

        /**
         * Horizontal LinearLayout whose three children share the width equally through weight 1.
         */
        public ModelEditorItemView(Context context) {
            super(context);
            addView(_name = new TextView(context) {{
                setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            }});
            addView(_type = new TextView(context) {{
                setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            }});
            addView(_value = new Button(context) {{
                setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                setEllipsize(TextUtils.TruncateAt.END);
                // Long values are kept to one line about eight ems wide and cut at the end with an
                // ellipsis.
                setMaxEms(8);
                setSingleLine();
            }});
        }
    }
}
