/*
 * Builds and shows a tree-shaped debug menu inside the glasspane; its entries run debugging
 * actions on the reader, its bitmap caches, memory and page layout. Entries live in the static
 * sItems tree and are built in two passes: initDefaultItems adds fixed entries and registers
 * factories, then initAdapter runs every registered factory with the current context, document and
 * reader view so their actions can capture them. The finished tree is wrapped in a static
 * DebugTreeAdapter that DebugView reads when it is built, so initAdapter must run before a
 * DebugView is created. A click on a row runs that row's action, if it has one.
 */
package com.ralvavan.dp.reader.glasspane;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavan.AFDebugTools.MaterialColorHightlightDebugActivity;
import com.ralvavan.AFDebugTools.ModelEditor;
import com.ralvavan.AFDebugTools.PureWebViewActivity;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.FeatureRequestListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.debug.AnimatedImageViewTest;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.TransitionType;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.view.ViewUtils;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.framework.utils.widgets.treelist.AnimatedTreeListView;
import com.ralvavan.framework.utils.widgets.treelist.BaseTreeAdapter;
import com.ralvavan.framework.utils.widgets.treelist.TreeAdapter;
import com.ralvavan.utils.cache.BitmapCache;
import com.github.jiboo.dwiinaar.bitmapmanager.BitmapBin;
import com.github.jiboo.dwiinaar.bitmapmanager.BitmapManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug bar gives access to various debug information and tools
 */
public class DebugBar extends Glasspane.GlasspaneBar {
    /**
     * Callback run when its menu row is clicked; it receives its own item so it can change the
     * item's text or reach the row view the adapter bound to it.
     */
    public static interface DebugAction {
        void run(@NonNull DebugItem thisItem);
    }

    /**
     * One node of the debug menu tree; an item with a null action only groups its children.
     */
    public static class DebugItem {
        /**
         * Child entries in insertion order; DebugTreeAdapter builds a child adapter over this
         * list.
         */
        protected List<DebugItem> _children = new ArrayList<>();
        protected String _text;
        protected DebugAction _action;
        /**
         * Set by DebugTreeAdapter.abstractGetView each time the row is bound, so it is null until
         * the row has been shown at least once.
         */
        protected View _view = null;
    }

    /**
     * Top-level entries shared by every DebugBar; initAdapter clears and refills it on each call.
     */
    protected static List<DebugItem> sItems = new ArrayList<>();

    /**
     * Appends to the end of the given list, so rows appear in the order they are added, and
     * returns the new item so callers can nest entries under it.
     */
    private static DebugItem addChild(List<DebugItem> list, String text, DebugAction action) {
        DebugItem item = new DebugItem();
        item._text = text;
        item._action = action;
        list.add(item);
        return item;
    }

    /**
     * A null parent puts the item at the top level; otherwise it is appended to the parent's
     * children.
     */
    public static DebugItem addDebugItem(@Nullable DebugItem parent, @NonNull String text, @Nullable DebugAction action) {
        return addChild(parent == null ? sItems : parent._children, text, action);
    }

    /**
     * Factories that add entries needing the context, document or reader view; initAdapter clears
     * this list and refills it before running each factory once.
     */
    protected static List<DebugMenuFactory> sFactories = new ArrayList<>();

    /**
     * Adds to the end with no duplicate check; initAdapter runs factories in the order they were
     * registered.
     */
    public static void registerFactory(DebugMenuFactory factory) {
        sFactories.add(factory);
    }

    /**
     * Adds the fixed entries first and then registers factories, so factory entries come after all
     * fixed top-level rows, and their children under Memory follow Log usage.
     */
    public static void initDefaultItems() {
        addDebugItem(null, "Crash", new DebugAction() {
            @Override
            public void run(@NonNull DebugItem thisItem) {
                // Thrown out of the click handler with nothing catching it, so clicking this row
                // ends the app on purpose.
                throw new RuntimeException("Simulated crash, ignore it, thanks. UTF8 logs testing: (╯°□°）╯︵ ┻━┻");
            }
        });

        addDebugItem(null, "Toggle test: false", new DebugAction() {
            @Override
            public void run(@NonNull DebugItem thisItem) {
                // Flips between the two labels by checking the last word; _view is cast to
                // TextView because DebugTreeAdapter always binds a TextView to the item.
                thisItem._text = (thisItem._text.endsWith("false") ? "Toggle test: true" : "Toggle test: false");
                TextView tv = (TextView)thisItem._view;
                tv.setText(thisItem._text);
            }
        });

        // Group row with no action; its children call into the bitmap manager library.
        final DebugItem bitmapManagerItem = addDebugItem(null, "BitmapManager", null);
        addDebugItem(bitmapManagerItem, "Clear bin", new DebugAction() {
            @Override
            public void run(@NonNull DebugItem thisItem) {
                BitmapBin.getInstance().clear();
            }
        });
        addDebugItem(bitmapManagerItem, "Evict all cache", new DebugAction() {
            @Override
            public void run(@NonNull DebugItem thisItem) {
                BitmapManager.evictAll();
            }
        });
        addDebugItem(bitmapManagerItem, "Log stats", new DebugAction() {
            @Override
            public void run(@NonNull DebugItem thisItem) {
                BitmapManager.logStats();
            }
        });

        // Group row with no action; both children send a feature request through the dispatch
        // manager rather than calling a listener directly.
        DebugItem dwBaarItem = addDebugItem(null, "FooBar", null);
        addDebugItem(dwBaarItem, "Show google.com FooBar", new DebugAction() {
            @Override
            public void run(@NonNull DebugItem thisItem) {
                // Hands the dispatch manager an event typed to FeatureRequestListener; its
                // dispatch callback asks each listener it is given to make the feature with id 20
                // visible.
                DispatchListenersManager.getInstance().perform(new DispatchEvent<FeatureRequestListener>(FeatureRequestListener.class) {
                    @Override
                    public void dispatch(FeatureRequestListener dispatchedItem) {
                        dispatchedItem.requestFeatureVisibility(20, true, true, null);
                    }
                });
            }
        });
        addDebugItem(dwBaarItem, "Toggle FooBar", new DebugAction() {
            @Override
            public void run(@NonNull DebugItem thisItem) {
                // Same dispatch path as above, but each listener is asked to toggle feature 20
                // with animation instead of forcing it visible.
                DispatchListenersManager.getInstance().perform(new DispatchEvent<FeatureRequestListener>(FeatureRequestListener.class) {
                    @Override
                    public void dispatch(FeatureRequestListener dispatchedItem) {
                        dispatchedItem.requestToggleFeatureWithAnimation(20, null);
                    }
                });
            }
        });

        // Registered as a factory because clearing the old cache needs the context passed to
        // initAdapter, which the final parameter lets the action capture.
        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull final Context context, @Nullable final String filename, @NonNull final AVEDocument doc, @NonNull final ReaderView readerView) {
                DebugItem ad = addDebugItem(null, "OldBitmapCache", null);
                addDebugItem(ad, "Clear cache", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem thisItem) {
                        BitmapCache.getInstance(context).clear();
                    }
                });
            }
        });

        // Both refresh actions act on whichever layout container is current when the row is
        // clicked, not the one current when the menu was built.
        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull Context context, @Nullable String filename, @NonNull AVEDocument doc, @NonNull final ReaderView readerView) {
                DebugItem lc = addDebugItem(null, "LayoutContainer", null);
                addDebugItem(lc, "Hard refresh (with destroy)", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem thisItem) {
                        // The page model is read before destroy and set back afterwards so the
                        // container is rebuilt from the same page; activate, load and show then
                        // run in that order to bring its elements back.
                        LayoutContainer lc = readerView.getCurrentLayoutContainer();
                        if (lc != null) {
                            Page model = lc.getPageModel();
                            lc.deactivate(TransitionType.NONE);
                            lc.destroy();
                            lc.setPageModel(model);
                            lc.activate(TransitionType.NONE);
                            lc.loadLayoutElements();
                            lc.showLayoutElements();
                        }
                    }
                });
                addDebugItem(lc, "Soft refresh", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem thisItem) {
                        // Unlike the hard refresh, the container is not destroyed or reactivated;
                        // its elements are only loaded and shown again.
                        LayoutContainer lc = readerView.getCurrentLayoutContainer();
                        if (lc != null) {
                            lc.getPageModel();
                            lc.deactivate(TransitionType.NONE);
                            lc.loadLayoutElements();
                            lc.showLayoutElements();
                        }
                    }
                });
            }
        });

        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull Context context, @Nullable String filename, @NonNull AVEDocument doc, @NonNull ReaderView readerView) {
                // The final copies let the anonymous action below capture the context and reader
                // view.
                final DebugItem parent = addDebugItem(null, "AnimatedImage", null);
                final Context fcontext = context;
                final ReaderView freaderView = readerView;
                addDebugItem(parent, "Test Activity", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem thisItem) {
                        // Scans the live layout elements of the current container; with no break,
                        // the last animated image description found is the one passed on.
                        List<LayoutElement> elements = freaderView.getCurrentLayoutContainer().getLayoutElements();
                        LEAnimatedImageDescription affected = null;
                        for (LayoutElement l : elements) {
                            if (l.getLayoutElementDescription() instanceof LEAnimatedImageDescription) {
                                affected = (LEAnimatedImageDescription) l.getLayoutElementDescription();
                            }
                        }
                        if (affected != null) {
                            // The chosen description is sent to the test activity as an intent
                            // extra under its EXTRA_DESC key.
                            Intent i = new Intent(fcontext, AnimatedImageViewTest.class);
                            i.putExtra(AnimatedImageViewTest.EXTRA_DESC, affected);
                            fcontext.startActivity(i);
                        }
                        else
                            Toast.makeText(fcontext, "No AnimatedImage, you dumb fool.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Final so later factories can nest their entries under this group.
        final DebugItem allocatorItems = addDebugItem(null, "Memory", null);
        addDebugItem(allocatorItems, "Log usage", new DebugAction() {
            @Override
            public void run(@NonNull DebugItem thisItem) {
                // Logs the runtime's current heap size, its maximum and the free part of the
                // current heap, each as a separate line.
                String text = "heapSize = " + Long.toString(Runtime.getRuntime().totalMemory());
                Log.d("DEBUG", text);
                text = "heapMaxSize = " + Long.toString(Runtime.getRuntime().maxMemory());
                Log.d("DEBUG", text);
                text = "heapFreeSize = " + Long.toString(Runtime.getRuntime().freeMemory());
                Log.d("DEBUG", text);
            }
        });
        registerFactory(new DebugMenuFactory() {
            // Per-factory list that keeps the allocated blocks reachable until Clear and GC
            // empties it; a new factory, and so a new list, is made on each initAdapter.
            List<byte[]> _garbages = new ArrayList<>();
            @Override
            public void buildDebugItem(@NonNull Context context, @Nullable String filename, @NonNull AVEDocument doc, @NonNull final ReaderView readerView) {
                final DebugItem limitParent = addDebugItem(allocatorItems, "Limit tester", null);
                addDebugItem(limitParent, "Fill with garbages", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem thisItem) {
                        // Allocates 512 KiB blocks until the heap is exhausted, then drops blocks
                        // from the front so the app has some memory left.
                        try {
                            while(true)
                                _garbages.add(new byte[1024 * 512]);
                        } catch (OutOfMemoryError e ) {
                            Log.d("DEBUG", "Memory is filled with garbages (can't allocate another 512KiB blocks), freeing 3%.");
                            // The cast applies before the multiplication: with 250 blocks, 250 /
                            // 100.0 is 2.5, cast to 2, times 3 gives 6 removed; with fewer than
                            // 100 blocks nothing is removed.
                            for (long i = (long) (_garbages.size() / 100.0f) * 3; i > 0; i--) {
                                _garbages.remove(0);
                            }
                        }
                    }
                });
                addDebugItem(limitParent, "Clear and GC", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem thisItem) {
                        // Clearing the list drops the only references to the blocks, then
                        // System.gc asks the runtime to collect them.
                        _garbages.clear(); System.gc();
                        Log.d("DEBUG", "Garbages should have been cleared :).");
                    }
                });
            }
        });

        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull Context context, @Nullable String filename, @NonNull AVEDocument doc, @NonNull final ReaderView readerView) {
                // Sums the memory size each live layout element's description reports for the
                // current container.
                addDebugItem(allocatorItems, "LE Usage (lol)", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem thisItem) {
                        // Example: sizes 100, 0 and 50 log three lines, the middle one flagged as
                        // zero, then a sum of 150.
                        long total = 0;
                        for (LayoutElement element : readerView.getCurrentLayoutContainer().getLayoutElements()) {
                            long memSize = element.getLayoutElementDescription().getStatus().getMemorySize();
                            total += memSize;
                            if (memSize == 0)
                                Log.d("DEBUG", element + "\t\t\treported as 0 size, you liar.");
                            else
                                Log.d("DEBUG", element + "\t\t\t" + memSize);
                        }
                        Log.d("DEBUG", "Memory sum: " + total);
                    }
                });
            }
        });

        // Needs the context from initAdapter to start the color debug activity.
        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull final Context context, @Nullable final String filename, @NonNull final AVEDocument doc, @NonNull final ReaderView readerView) {
                addDebugItem(null, "Colors", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem thisItem) {
                        context.startActivity(new Intent(context, MaterialColorHightlightDebugActivity.class));
                    }
                });
            }
        });

        // Lets the user pick one web view description on the current page and open its source in a
        // plain web view activity.
        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull final Context context, @Nullable final String filename, @NonNull final AVEDocument doc, @NonNull final ReaderView readerView) {
                addDebugItem(null, "WebViews", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem thisItem) {
                        // Reads descriptions from the page model rather than live layout elements,
                        // so web views are listed whether or not they are loaded.
                        final List<LayoutElementDescription> pageElements = readerView.getCurrentLayoutContainer().getPageModel().getLayoutElements();
                        final List<LEWebViewDescription> webViewElements = new ArrayList<>();
                        for (LayoutElementDescription descr : pageElements)
                            if (descr instanceof LEWebViewDescription)
                                webViewElements.add((LEWebViewDescription) descr);

                        // Double-brace initialisation: an anonymous Spinner subclass whose
                        // instance block sets the adapter over the collected web view
                        // descriptions.
                        final Spinner selector = new Spinner(context) {{
                            setAdapter(new BaseAdapter() {
                               @Override
                               public int getCount() {
                                   return webViewElements.size();
                               }

                               @Override
                               public Object getItem(int position) {
                                   return webViewElements.get(position);
                               }

                               @Override
                               public long getItemId(int position) {
                                   // Uses the description's hash code as the row id.
                                   return getItem(position).hashCode();
                               }

                               @Override
                               public View getView(int position, View convertView, ViewGroup parent) {
                                   // Reuses the recycled row when given one, else makes a new
                                   // TextView; either way the label is the description's toString.
                                   TextView tv = (TextView) convertView;
                                   if (null == tv)
                                       tv = new TextView(context);
                                   tv.setText(getItem(position).toString());
                                   return tv;
                               }
                           });
                        }};

                        AlertDialog.Builder ad = new AlertDialog.Builder(context);
                        ad.setTitle("Select webview");
                        ad.setView(selector);
                        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // getSelectedItem returns null when the list is empty, and then
                                // nothing is opened.
                                LEWebViewDescription selected = (LEWebViewDescription) selector.getSelectedItem();
                                if (selected == null)
                                    return;
                                // The selected source's absolute path is sent as the extra_url
                                // extra.
                                Intent viewWebView = new Intent(context, PureWebViewActivity.class);
                                String fullFilePath = selected.getFileSource().getAbsoluteFilePath();

                                viewWebView.putExtra("extra_url",
                                        (selected.getFileSource().getType() == Constants.FileSourceType.File || selected.getFileSource().getType() == Constants.FileSourceType.Folder) ? "file://" + fullFilePath : fullFilePath);
                                context.startActivity(viewWebView);
                            }
                        });
                        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        ad.show();
                    }
                });
            }
        });

        // Each editor action hands ModelEditor an object through its static sRef field and a
        // refresh callback through sRefresher, then starts ModelEditor; both fields are set before
        // the activity starts.
        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull final Context context, @Nullable final String filename, @NonNull final AVEDocument doc, @NonNull final ReaderView readerView) {
                DebugItem parent = addDebugItem(null, "GUI model editors (glasspane only)", null);
                addDebugItem(parent, "Menu bar", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem thisItem) {
                        // Casts the context to ReaderActivity, so these actions rely on the menu
                        // being built with that activity as context.
                        ModelEditor.sRef = ((ReaderActivity)context).getGlasspane()._menuBarDescription;
                        // After editing, the glasspane is invalidated so the changed menu bar
                        // model is shown.
                        ModelEditor.sRefresher = new Runnable() {
                            @Override
                            public void run() {
                                ((ReaderActivity)context).invalidateGlasspane();
                            }
                        };
                        context.startActivity(new Intent(context, ModelEditor.class));
                    }
                });
                addDebugItem(parent, "Browse bar", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem thisItem) {
                        // Same as the menu bar entry, but edits the browse bar description.
                        ModelEditor.sRef = ((ReaderActivity)context).getGlasspane()._browseBarDescription;
                        ModelEditor.sRefresher = new Runnable() {
                            @Override
                            public void run() {
                                ((ReaderActivity)context).invalidateGlasspane();
                            }
                        };
                        context.startActivity(new Intent(context, ModelEditor.class));
                    }
                });
                addDebugItem(parent, "LE in current layout container", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem thisItem) {
                        // The container is captured when the row is clicked, so the refresher
                        // below rebuilds that same container even if another becomes current
                        // later.
                        final LayoutContainer lc = readerView.getCurrentLayoutContainer();
                        // Lists descriptions from the page model, not the live elements, so any
                        // element on the page can be chosen.
                        final List<LayoutElementDescription> layoutElements = lc.getPageModel().getLayoutElements();
                        final Spinner selector = new Spinner(context) {{
                            setAdapter(new BaseAdapter() {
                                @Override
                                public int getCount() {
                                    return layoutElements.size();
                                }

                                @Override
                                public Object getItem(int position) {
                                    return layoutElements.get(position);
                                }

                                @Override
                                public long getItemId(int position) {
                                    return getItem(position).hashCode();
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    TextView tv = (TextView) convertView;
                                    if (null == tv)
                                        tv = new TextView(context);
                                    tv.setText(getItem(position).toString());
                                    return tv;
                                }
                            });
                        }};

                        AlertDialog.Builder ad = new AlertDialog.Builder(context);
                        ad.setTitle("Select layout element");
                        ad.setView(selector);
                        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The edited object is the description picked in the spinner when
                                // OK is pressed.
                                ModelEditor.sRef = selector.getSelectedItem();
                                // Rebuilds the container with the same destroy, reset model,
                                // activate, load and show order as the hard refresh, so edits to
                                // the description take effect.
                                ModelEditor.sRefresher = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (lc != null) {
                                            Page model = lc.getPageModel();
                                            lc.deactivate(TransitionType.NONE);
                                            lc.destroy();
                                            lc.setPageModel(model);
                                            lc.activate(TransitionType.NONE);
                                            lc.loadLayoutElements();
                                            lc.showLayoutElements();
                                        }
                                    }
                                };
                                context.startActivity(new Intent(context, ModelEditor.class));
                            }
                        });
                        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        ad.show();
                    }
                });
            }
        });
    }

    /**
     * Implemented by code that adds menu entries needing the live context, file name, document or
     * reader view; called once per initAdapter.
     */
    public static interface DebugMenuFactory {
        void buildDebugItem(@NonNull Context context, @Nullable String filename, @NonNull AVEDocument doc, @NonNull ReaderView readerView);
    }

    public DebugBar(@NonNull Glasspane glasspane) {
        super(glasspane, 5, 0);
    }

    /**
     * Tree adapter over DebugItem lists; each level passes its text color down to its child
     * adapters.
     */
    public static class DebugTreeAdapter extends BaseTreeAdapter<DebugItem> {
        int _textColor;
        public DebugTreeAdapter(Context c, List<DebugItem> items, int level, int textColor) {
            super(c, items, level);
            _textColor = textColor;
        }

        @Override
        public BaseTreeAdapter<DebugItem> abstractGetChildAdapter(int position, int level) {
            // Child adapter is built over the clicked item's own children, one level deeper.
            return new DebugTreeAdapter(_context, _boundItems.get(position)._children, level, _textColor);
        }

        @Override
        public View abstractGetView(int level, int position, View convertView, ViewGroup parent) {
            DebugItem item = _boundItems.get(position);
            TextView tv = (TextView)convertView;
            // Size and color are set only on new rows; recycled rows already carry them.
            if (convertView == null) {
                tv = new TextView(_context);
                tv.setTextSize(25);
                tv.setTextColor(_textColor);
            }
            // Rebinds the item to whichever row now shows it, so actions such as the toggle update
            // the visible row.
            item._view = tv;
            tv.setText(item._text);
            return tv;
        }
    }

    public static class DebugView extends SlidingView {
        /**
         * Shared by every DebugView; set by initAdapter and read in the constructor.
         */
        protected static TreeAdapter sAdapter;
        public static void initAdapter(Context c, String filename, AVEDocument doc, ReaderView rv, int textColor) {
            // Clearing both lists first keeps repeated calls from duplicating entries or
            // factories.
            sItems.clear();
            sFactories.clear();
            initDefaultItems();
            for (DebugMenuFactory f : sFactories) {
                f.buildDebugItem(c, filename, doc, rv);
            }
            sAdapter = new DebugTreeAdapter(c, sItems, 0, textColor);
        }

        protected AnimatedTreeListView _listView;
        public DebugView(Context context) {
            super(context);

            // Double-brace initialisation: an anonymous tree list view whose instance block wires
            // the click handler and adapter.
            _listView = new AnimatedTreeListView(getContext()) {{
                setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Looks the item up through the list's adapter; a click runs the item's
                        // action, and rows without one do nothing here.
                        DebugItem clickedItem = (DebugItem)_listView.getAdapter().getItem(position);
                        DebugAction act = (clickedItem != null ? clickedItem._action : null);
                        if (act != null)
                            act.run(clickedItem);
                    }
                });
                setTreeAdapter(sAdapter);
            }};

            setContentView(_listView);
        }
    }

    /**
     * Created on the first initView and reused after that.
     */
    protected DebugView _view;

    @Override
    @NonNull
    public View initView(@NonNull Context context, @Nullable String filename, @NonNull AVEDocument doc, @NonNull ReaderView readerView) {
        // The menu is built only once; later calls return the existing view, so factory actions
        // keep the context, document and reader view from the first call.
        if (_view == null) {
            // initAdapter must run before new DebugView, whose constructor reads the static
            // adapter it sets.
            DebugView.initAdapter(context, filename, doc, readerView, getGlasspane().getContentVibrantColor());

            _view = new DebugView(context);
            _view.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, GlasspaneLayout.LayoutParams.Position.CONTENT));
            ViewUtils.setBackgroundCompat(_view.getContentView(), getGlasspane().getContentPanelBackground());
            _view.setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
        }
        return _view;
    }

    @Override
    @NonNull
    public View getView() {
        return _view;
    }

    @Override
    public void onFadeOut(boolean everythingWillDisappearAfterThat) {
        // Closes the sliding panel whenever the glasspane fades out.
        _view.setState(false);
    }

    @Override
    public boolean getBarState() {
        // Reports whether the debug panel is currently shown on screen.
        return _view.isShown();
    }

    @Override
    public void setFeatureState(boolean state, boolean withAnimation, Object param) {
        super.setFeatureState(state, withAnimation, param);
        // Applies the state to the sliding panel after the base class has recorded it.
        _view.setState(state, withAnimation);
    }
}
