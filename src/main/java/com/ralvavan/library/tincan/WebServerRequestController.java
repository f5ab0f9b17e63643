/*
 * Turns quiz data into statements and queues them for sending to each request's endpoint, keeping
 * unsent requests across restarts in private shared preferences. A data map goes through a parser
 * task that writes one statement to a temp file. onRequestReceived then copies each file into the
 * cache directory and builds a key from the endpoint, username, password and file path.
 * processRequests either queues the keys or, when connected, hands the whole queue to a send task
 * that reads, sends and deletes each file and returns the failures to be queued again. The static
 * pendingRequests list is the shared queue, and a connectivity change back to online flushes it.
 */
package com.ralvavan.library.tincan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import b.a.b_2;
import b.a.c_2;
import b.a.d.c;
import b.a.f;
import b.a.g;
import b.a.h;
import b.a.j;
import b.a.k;
import b.a.l;
import b.a.n;
import b.a.o;
import b.a.p;
import b.a.q;
import b.a.u;
import b.a.v;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.connection.ConnectivityListener;
import com.ralvavan.utils.web.server.QuizzWebServerControllerListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import fi.iki.elonen.NanoHTTPD;

public class WebServerRequestController implements ConnectivityListener.OnConnectivityChangedListener, QuizzWebServerControllerListener {

    /**
     * Seeded in the constructor and afterwards changed only by onConnectivityChanged.
     * processRequests and sendFiles read it to decide whether to send or to queue.
     */
    private boolean connected;

    /**
     * Static, so all instances share one queue, and each constructor replaces it with the list
     * reloaded from preferences. Entries are keys, either "endpoint,username,password,path" or a
     * bare path. The list is kept sorted and is mirrored to preferences by savePendingRequests.
     */
    private static List<String> pendingRequests;

    private Context context;
    private SharedPreferences preferences;

    /**
     * Directory where parseData writes statement files; onRequestReceived later copies them into
     * the external cache directory.
     */
    static String tempDir = System.getProperty("java.io.tmpdir");
    private n tinCanClient;
    /**
     * The endpoint and credentials most recently applied to tinCanClient. readRequestFile uses
     * them as fallbacks for keys that do not carry all four fields.
     */
    private String password;
    private String username;
    private String endpoint;
    /**
     * Set to true at the start of every sendRequest and cleared only when the send reports
     * success. sendFiles reads it right after each call.
     */
    private boolean lastSendFailed;

    private static final String PREFERENCES_KEY_WEBSERVER_PULL = "PREFERENCES_KEY_WEBSERVER_PULL";

    /**
     * Sends the statements of the quizzes to their learning record store, keeping those not sent
     * yet in the application's preferences until the network is there.
     */
    public WebServerRequestController(Context context) {
        // Keeps the application context, whose lifetime is the process's, rather than the caller's
        // context.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("WebServerRequestController", Context.MODE_PRIVATE);
        this.tinCanClient = new n();
        // A string set has no order and no duplicates, so the saved keys are copied into a list
        // and sorted to give a stable sending order.
        pendingRequests = new ArrayList<>(preferences.getStringSet(PREFERENCES_KEY_WEBSERVER_PULL, Collections.<String>emptySet()));
        Collections.sort(pendingRequests);
        this.connected = Internet.checkInternetConnection(this.context);
    }

    /**
     * Writes the whole queue as a string set, so duplicate keys collapse into one. commit stores
     * the set synchronously before returning.
     */
    public void savePendingRequests()
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(PREFERENCES_KEY_WEBSERVER_PULL, new LinkedHashSet<>(pendingRequests));
        editor.commit();
    }

    /**
     * Turns a queue key into the four values sendRequest expects: endpoint, username, password and
     * the statement text. A key with exactly four comma-separated parts is used as given. Any
     * other key takes the current endpoint, username and password fields and uses the text after
     * its last comma as the path, so "a,b" reads file "b". If the file cannot be read, the error
     * is printed and slot 3 keeps the path instead of the text.
     */
    public String[] readRequestFile(String key) {
            BufferedReader br = null;
            String statement="";
            String[] requestsParsed = key.split(",");
            // only the file part is logged, the key may also hold credentials
            Log.v("WebServer","Reading file : "+key.substring(key.lastIndexOf(',') + 1));
            if(requestsParsed.length!=4)
            {   requestsParsed = new String[4];
                requestsParsed[0]= endpoint;
                requestsParsed[1]= username;
                requestsParsed[2]= password;
                if(key.split(",").length==1)
                {
                    requestsParsed[3]= key;
                } else {
                    requestsParsed[3]= key.substring(key.lastIndexOf(',') + 1);
                }
            }
            try {
                br = new BufferedReader(new FileReader(requestsParsed[3]));
                String line;
                while ((line = br.readLine()) != null) {
                    System.out.println(line);
                    // Line breaks are dropped, so a file holding the two lines "{" and "}" yields
                    // "{}".
                    statement = statement + line;
                }
                requestsParsed[3] = statement;
                System.out.println("Send WebServerRequest  String: " + statement);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

    return requestsParsed;
    }

    /**
     * Expects the array built by readRequestFile. If building the statement from index 3 throws,
     * the setters never run, the endpoint and credentials stay as they were, and lastSendFailed
     * stays true. The setters also update the fallback fields that later readRequestFile calls
     * use.
     */
    public void sendRequest(String[] request) {

        lastSendFailed = true;
        try {
            q statement = new q(new c(request[3]));
            this.tinCanClient.a(u.V100);
            statement.b(u.V100);
            this.setEndpoint(request[0]);
            this.setUsername(request[1]);
            this.setPassword(request[2]);
            // Only a true result from the send call clears the failure flag; every caught
            // exception leaves it set.
            lastSendFailed = !this.tinCanClient.a(statement);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setEndpoint(String endpoint) {
        try {
            // The field is assigned before the client call, so even when a MalformedURLException
            // is printed and swallowed, later readRequestFile fallbacks use this endpoint.
            this.endpoint=endpoint;
            this.tinCanClient.a(endpoint);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    public void setUsername(String username) {
        this.username=username;
        this.tinCanClient.b(username);
    }

    public void setPassword(String password) {
        this.password=password;
        this.tinCanClient.c(password);
    }


    @Override
    public void onConnectivityChanged(final boolean isConnected) {

        // Works on a new thread for each change so that the callback returns at once. On
        // reconnection, processRequests(null) sends what is already queued and adds nothing.
        new Thread(new Runnable() {
        @Override
        public void run() {
            connected = isConnected;
            if (connected) {
                processRequests(null);

            }
        }
    }).start();

}

    /**
     * Call this method to create the task to send data.
     */
    public AsyncTask<String, Integer, List<String>> createSendTask() {
        // Each call returns a new task because an AsyncTask can run only once; processRequests
        // makes one for each flush.
        return new AsyncTask<String, Integer, List<String>>() {

            @Override
            protected List<String> doInBackground(String... params) {
                return sendFiles(params);
            }

            /**
             * This method is called when sendFiles() is finished, successfully or not.
             *
             * @param failedFiles List of requests that were not sent
             */
            protected void onSendFinished(List<String> failedFiles) {
                // Runs from onPostExecute on the main thread. It queues the returned keys again,
                // and skips the merge when the list is null or empty, so a fully sent batch leaves
                // preferences untouched.
                super.onPostExecute(failedFiles);

                if (failedFiles != null && !failedFiles.isEmpty()) {
                    WebServerRequestController.this.mergePendingRequests(failedFiles);
                }
            }

            @Override
            protected void onPostExecute(List<String> unsentRequests) {
                onSendFinished(unsentRequests);
            }

            // Starts with every key marked unsent and removes a key only after a successful send.
            // A key is therefore returned when its send fails, when the task is cancelled, or when
            // the connection drops. For three keys A, B and C where only B fails, A and C are sent
            // and their files deleted, and the result is [B].
            protected List<String> sendFiles(final String... params) {
                List<String> unsentRequests = new ArrayList<>(Arrays.asList(params));

                for (String element : params) {
                    if (isCancelled()) {
                        break;
                    }

                    if (connected) {
                        String[] request = WebServerRequestController.this.readRequestFile(element);
                            WebServerRequestController.this.sendRequest(request);
                            if (WebServerRequestController.this.lastSendFailed) {
                                continue;
                            }
                            unsentRequests.remove(element);
                            // Takes the path after the last comma, as readRequestFile does. The
                            // file is deleted only after a successful send, and the result of
                            // delete is not checked.
                            File sentFile = new File(element.substring(element.lastIndexOf(',') + 1));
                            sentFile.delete();
                    } else {
                        // Once the connection is lost the loop stops, and every remaining key
                        // stays in the returned list.
                        break;
                    }
                }

                return unsentRequests;
            }
        };
    }

    @Override
    public void onRequestSaved(List<String> items) {

    }

    @Override
    public boolean onRequestReceived(NanoHTTPD.IHTTPSession session) {
        return false;
    }

    /**
     * Appends the given keys, or nothing for null, then sorts and saves the whole queue.
     * Duplicates can exist in the list but become a single entry in preferences.
     */
    private void mergePendingRequests(List<String> unsentRequests)
    {
         {
            if (unsentRequests != null) {
                pendingRequests.addAll(unsentRequests);
            }
            Collections.sort(pendingRequests);
            savePendingRequests();
        }

    }
    @Override
    public void onRequestReceived(final String endpoint,final String username,final String password, final Map<String, String> requests) {

        Iterator<String> requestsIterator = requests.keySet().iterator();
        final List<String> tinCanStatements = new ArrayList<>();
        while (requestsIterator.hasNext()) {
            String key = requestsIterator.next();

            try {
                // The timestamp only adds to the file prefix; the random part from createTempFile
                // keeps names unique when two files share a timestamp.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSS").format(new Date());
                // If getExternalCacheDir returns null, createTempFile uses the default temporary
                // directory instead.
                File file = File.createTempFile("TinCanHTTP-" + timeStamp + "-", "", context.getExternalCacheDir());
                org.apache.commons.io.FileUtils.copyFile( new File(requests.get(key)), file );
                Log.v("TINCAN ", " TINCAN onRequestReceived save FILE :  "+file.getAbsolutePath());
                // A comma inside any of the four values changes the part count. readRequestFile
                // then falls back to the stored fields and to the text after the last comma.
                tinCanStatements.add(endpoint+","+username+","+password+","+file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //execute processing of post request
        SafeHandler.getInstance().postAndWait(new Runnable() {
            @Override
            public void run() {

                processRequests(tinCanStatements);
            }
        });
    }

    /**
     * Will process all the pending items that need to be posted on the web server.
     */
    public void processRequests(List<String> newRequestsToBeSent) {
        if (connected) {

            mergePendingRequests(newRequestsToBeSent);
            List<String> requestsToBeSent = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
            // Saves the now-empty queue, so preferences no longer list the keys handed to the
            // task; they return only through onSendFinished.
            mergePendingRequests(null);

            AsyncTask<String, Integer, List<String>> task = createSendTask();

            int numberOfTasks = requestsToBeSent.size();

            task.execute(requestsToBeSent
                    .toArray(new String[numberOfTasks]));

        } else {
            mergePendingRequests(newRequestsToBeSent);
        }
    }

    @Override
    public void onRequestReceived(Map<String, Object> dataMap) {

        // A parser task turns the map into a statement file and then passes it to the
        // four-argument onRequestReceived. The empty array is the task's unused parameter list.
        createDataParserTask(dataMap).execute(new String[0]);

    }

    /**
     * The map is captured by the task rather than passed as a parameter, so the task parameters
     * are ignored.
     */
    public AsyncTask<String, Integer, File> createDataParserTask(final Map<String, Object> dataMap) {
        return new AsyncTask<String, Integer, File>() {

            @Override
            protected File doInBackground(String... params) {
                return parseData(params);
            }

            @Override
            protected void onPostExecute(File dataFile) {
                onDataParsed(dataFile);
            }

            /**
             * This method is called when parseData() is finished, successfully or not.
             */
            protected void onDataParsed(File dataFile) {
                // A null file, which comes from an empty map or a failed parse, ends the chain
                // with nothing queued. The endpoint and credentials come from the map with empty
                // defaults, and the file path goes in under a single key.
                super.onPostExecute(dataFile);

                if(dataFile!=null)
                {
                    String endpoint=CollectionsUtils.optStringFromMap(dataMap,
                            "EDUCATION_DATAMAP_ENDPOINT", "");
                    String username=CollectionsUtils.optStringFromMap(dataMap,
                            "EDUCATION_DATAMAP_USERNAME", "");
                    String password=CollectionsUtils.optStringFromMap(dataMap,
                            "EDUCATION_DATAMAP_PASSWORD", "");
                    Map<String, String> map =new HashMap<String, String>();
                    map.put("dataFile",dataFile.getAbsolutePath());

                    WebServerRequestController.this.onRequestReceived(endpoint,username,password,map);
                }
            }

            // Builds one statement from the map and writes it to a temp file. It returns null when
            // the map is null or empty, or when any step throws, because every Throwable is caught
            // below.
            protected File parseData(final String... params) {


                File dataFile = null;

                if (dataMap != null && !dataMap.isEmpty()) {

                    //if some values has to be default, edit the default value at bottom
                    Map<String, Object> defaultDataMap = createDefaultDataMap();
                    // putAll runs after the defaults are created, so caller values override them
                    // and only absent keys keep their default.
                    defaultDataMap.putAll(dataMap);

                    //parse the dataMap into a TinCan statement object
                    try {
                        // verbString changes only when VERB_ID is present, and then takes
                        // VERB_DISPLAY. The display map shows "launched" or otherwise "completed".
                        // For "answered", the display says "completed" but verbString stays
                        // "answered", which later enables score min, the response and the context
                        // activities.
                        String verbString = "completed";
                        c_2 actor = new c_2();
                        actor.a(CollectionsUtils.optStringFromMap(defaultDataMap, "EDUCATION_DATAMAP_ACTOR_NAME", ""));
                        if (defaultDataMap.containsKey("EDUCATION_DATAMAP_ACTOR_MBOX")) {
                            // The mbox is set only when its key exists, with the mailto: scheme
                            // put in front of the given value.
                            actor.b("mailto:" + CollectionsUtils.optStringFromMap(defaultDataMap, "EDUCATION_DATAMAP_ACTOR_MBOX", ""));
                        }

                        l verbDisplayMap = new l();
                        // This one tag is used for every display and description map the statement
                        // gets.
                        String languageTag = LanguageTagHelper.getCurrentLanguageTag();

                        if(defaultDataMap.containsKey("EDUCATION_DATAMAP_VERB_ID")) {
                            verbString = CollectionsUtils.optStringFromMap(defaultDataMap, "EDUCATION_DATAMAP_VERB_DISPLAY", "");
                            if(verbString.equals("launched")) {
                                verbDisplayMap.a(languageTag, "launched");
                            } else { // default is "completed"
                                verbDisplayMap.a(languageTag, "completed");
                            }

                        }
                        v verb = new v();
                        verb.a(verbDisplayMap);
                        verb.a(CollectionsUtils.optStringFromMap(defaultDataMap, "EDUCATION_DATAMAP_VERB_ID", ""));


                        String objectID = CollectionsUtils.optStringFromMap(defaultDataMap, "EDUCATION_DATAMAP_OBJECT_ID", "");
                        String objectDefinitionName = CollectionsUtils.optStringFromMap(defaultDataMap, "EDUCATION_DATAMAP_OBJECT_DEFINITION_NAME", "");
                        String objectDefinitionDescription = CollectionsUtils.optStringFromMap(defaultDataMap, "EDUCATION_DATAMAP_OBJECT_DEFINITION_DESCRIPTION", "");
                        b.a.a_2 quizzObject = new b.a.a_2(objectID, objectDefinitionName, objectDefinitionDescription);

                        if (defaultDataMap.containsKey("EDUCATION_DATAMAP_OBJECT_INTERACTION")) {
                            // The value must be a Map or the cast throws, and the catch below then
                            // makes the whole parse return null.
                            Map<String, Object> interactionMap = (Map<String, Object>) defaultDataMap.get("EDUCATION_DATAMAP_OBJECT_INTERACTION");
                            b_2 interaction = new b_2();

                            // Always this value
                            interaction.a("http://adlnet.gov/expapi/activities/cmi.interaction");

                            // The type defaults to OTHER, and the three known source names map to
                            // CHOICE, FILL_IN and MATCHING. A null or non-String source value
                            // throws, which ends the parse.
                            k interactionType = k.OTHER;
                            if (interactionMap.containsKey("EDUCATION_INTERACTION_TYPE_SOURCE")) {

                                switch ((String) interactionMap.get("EDUCATION_INTERACTION_TYPE_SOURCE")) {
                                    case "EDUCATION_INTERACTION_MULTICHOICES":
                                        interactionType = k.CHOICE;
                                        break;
                                    case "EDUCATION_INTERACTION_FILLIN":
                                        interactionType = k.FILL_IN;
                                        break;
                                    case "EDUCATION_INTERACTION_MATCHING":
                                        interactionType = k.MATCHING;
                                        break;
                                    default:
                                        interactionType = k.OTHER;
                                        break;
                                }
                            }

                            l interactionDisplayMap = new l();
                            l interactionDescriptionMap = new l();
                            // The interaction's display and description reuse the object's
                            // definition name and description under the same language tag.
                            interactionDisplayMap.a(languageTag, objectDefinitionName);
                            interactionDescriptionMap.a(languageTag, objectDefinitionDescription);
                            interaction.a(interactionDisplayMap);
                            interaction.b(interactionDescriptionMap);
                            interaction.a(interactionType);
                            if(interactionMap.containsKey("responsePattern")) {
                                // The pattern list must be an ArrayList or the cast throws; a null
                                // value is skipped.
                                ArrayList<String> responsePatterns = (ArrayList<String>) interactionMap.get("responsePattern");
                                if (responsePatterns != null) {
                                    interaction.a(responsePatterns);
                                }
                            }

                            // Each list is added only when its key is present; addInteractionList
                            // picks the matching setter from the key name.
                            if(interactionMap.containsKey("choices")) {
                                addInteractionList("choices", interactionMap, interaction);
                            }

                            if(interactionMap.containsKey("scale")) {
                                addInteractionList("scale", interactionMap, interaction);
                            }

                            if(interactionMap.containsKey("source")) {
                                addInteractionList("source", interactionMap, interaction);
                            }

                            if(interactionMap.containsKey("steps")) {
                                addInteractionList("steps", interactionMap, interaction);
                            }

                            if(interactionMap.containsKey("target")) {
                                addInteractionList("target", interactionMap, interaction);
                            }

                            quizzObject.a(interaction);
                        }

                        p rScores = new p();
                        // Scores are read as floats with 0 as the default and widened to double.
                        // The minimum is set only for "answered", while the raw score and maximum
                        // are always set.
                        rScores.b((double) CollectionsUtils.optFloatFromMap(defaultDataMap, "EDUCATION_DATAMAP_RESULT_SCORE", 0));

                        if (!TextUtils.isEmpty(verbString) && verbString.equals("answered")) {
                            rScores.c((double) CollectionsUtils.optFloatFromMap(defaultDataMap, "EDUCATION_DATAMAP_RESULT_SCORE_MIN", 0));
                        }

                        rScores.d((double) CollectionsUtils.optFloatFromMap(defaultDataMap, "EDUCATION_DATAMAP_RESULT_SCORE_MAX", 0));

                        o rResult = new o();
                        if (!TextUtils.isEmpty(verbString) && verbString.equals("answered")) {
                            // The response is recorded only when verbString is "answered".
                            rResult.a(CollectionsUtils.optStringFromMap(defaultDataMap, "EDUCATION_DATAMAP_RESULT_REPONSE", ""));
                        }

                        // When either key is present, both flags are set and the missing one
                        // defaults to false. For example, SUCESS=true alone gives success true and
                        // completion false.
                        if (dataMap.containsKey("EDUCATION_DATAMAP_RESULT_SUCESS") || dataMap.containsKey("EDUCATION_DATAMAP_RESULT_COMPLETION")) {

                            rResult.b(CollectionsUtils.optBooleanFromMap(defaultDataMap, "EDUCATION_DATAMAP_RESULT_COMPLETION", false));

                            rResult.a(CollectionsUtils.optBooleanFromMap(defaultDataMap, "EDUCATION_DATAMAP_RESULT_SUCESS", false));

                        }

                        // The score object is always built, but it is attached only when the
                        // caller supplied RESULT_SCORE.
                        if (dataMap.containsKey("EDUCATION_DATAMAP_RESULT_SCORE")) {
                            rResult.a(rScores);
                        }

                        if (dataMap.containsKey("EDUCATION_DATAMAP_OBJECT_REMAINING_TRIES")) {
                            // With "infinite", both values are written as JSON strings. Otherwise
                            // both are parsed as integers: remaining "2" and maximum "3" with id X
                            // give {"X/remainingTries":2, "X/maximumTries":3}. An empty or
                            // non-numeric maximum then throws NumberFormatException, and the parse
                            // returns null.
                            String extensionsJson = "";
                            String remainingTries = CollectionsUtils.optStringFromMap(defaultDataMap, "EDUCATION_DATAMAP_OBJECT_REMAINING_TRIES", "");
                            String maximumTries = CollectionsUtils.optStringFromMap(defaultDataMap, "EDUCATION_DATAMAP_OBJECT_MAXIMUM_TRIES", "");

                            if (!TextUtils.isEmpty(remainingTries)) {
                                if (remainingTries.equals("infinite")) {
                                    extensionsJson = "{\"" + objectID + "/remainingTries\":\"" + remainingTries + "\", \"" + objectID + "/maximumTries\":\"" + maximumTries + "\"}";
                                } else {
                                    extensionsJson = "{\"" + objectID + "/remainingTries\":" + Integer.parseInt(remainingTries) + ", \"" + objectID + "/maximumTries\":" + Integer.parseInt(maximumTries) + "}";
                                }
                            }

                            if(!TextUtils.isEmpty(extensionsJson))
                            {
                                h extensions = new h(new c(extensionsJson));
                                rResult.a(extensions);
                            }
                        }

                        // This local is named context, so it hides the controller's Android
                        // context field for the rest of the method.
                        f context = new f();

                        if (!TextUtils.isEmpty(verbString) && verbString.equals("answered")) {
                            // Parent and grouping activities are added only for "answered". The
                            // grouping id falls back to the value from createDefaultDataMap.
                            g contextActivities = new g();

                            List<b.a.a_2> parents = new ArrayList<>();
                            b.a.a_2 parent = new b.a.a_2();
                            parent.a(CollectionsUtils.optStringFromMap(defaultDataMap, "EDUCATION_DATAMAP_PARENT_ID", ""));
                            parents.add(parent);

                            List<b.a.a_2> groupings = new ArrayList<>();
                            b.a.a_2 grouping = new b.a.a_2();
                            grouping.a(CollectionsUtils.optStringFromMap(defaultDataMap, "EDUCATION_DATAMAP_GROUPING_ID", ""));
                            groupings.add(grouping);

                            contextActivities.a(parents);
                            contextActivities.b(groupings);
                            context.a(contextActivities);
                        }

                        context.b("Android");

                        q statement;
                        // A "launched" statement carries no result; every other verb gets rResult.
                        if (!TextUtils.isEmpty(verbString) && verbString.equals("launched")) {
                            statement = new q(actor, verb, quizzObject, null, context);
                        } else {
                            statement = new q(actor, verb, quizzObject, rResult, context);

                        }
                        // Both timestamps are taken from the current time.
                        statement.b(DateTime.now());
                        statement.a(DateTime.now());

                        // Written to tempDir; onRequestReceived then copies the file into the
                        // cache directory under a key.
                        dataFile = File.createTempFile("NanoHTTPD-", "", new File(tempDir));

                        Log.v("TINCAN "," TINCAN createDataParserAsyncTask "+dataFile.getAbsolutePath());
                        BufferedWriter out = new BufferedWriter(new FileWriter(dataFile));
                        out.write(statement.a(u.V100,true));
                        out.close();
                    }
                    catch (Throwable throwable) {

                        throwable.printStackTrace();
                    }

                }

                return dataFile;
            }
        };
    }

    /**
     * Returns a new mutable map on each call because parseData writes the caller's values into it.
     * Only the grouping id has a default.
     */
    public Map<String, Object> createDefaultDataMap() {

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("EDUCATION_DATAMAP_GROUPING_ID", "http://connect.example/app/com.example.kiosk.hd");
        return dataMap;

    }

    /**
     * Each entry becomes an element with the entry key as its id and the entry value as display
     * text under the current language tag, in insertion order. The stored value must be a
     * LinkedHashMap or the cast throws. The key name picks the setter, and an unknown name builds
     * the list but sets nothing.
     */
    private void addInteractionList(String dataMapKey, Map<String, Object> dataMap, b_2 interaction)
    {
        ArrayList<j> interactionlist = new ArrayList<>();
        LinkedHashMap<String, String> dataMapList = (LinkedHashMap<String, String>) dataMap.get(dataMapKey);
        if (dataMapList != null) {
            for (Map.Entry<String, String> entry : dataMapList.entrySet()) {
                j elem = new j();
                elem.a(entry.getKey());
                l elemDisplayMap = new l();
                elemDisplayMap.a(LanguageTagHelper.getCurrentLanguageTag(), entry.getValue());
                elem.a(elemDisplayMap);
                interactionlist.add(elem);
            };

            switch (dataMapKey) {
                case "choices":
                    interaction.b(interactionlist);
                    break;
                case "scale":
                    interaction.c(interactionlist);
                    break;
                case "source":
                    interaction.d(interactionlist);
                    break;
                case "target":
                    interaction.e(interactionlist);
                    break;
                case "steps":
                    interaction.f(interactionlist);
                    break;
            }
        }

    }

}
