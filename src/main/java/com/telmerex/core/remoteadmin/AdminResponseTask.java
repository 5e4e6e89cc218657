/*
 * Runs one round of a remote administration exchange: it reads the admin server's HTTP response,
 * unwraps the TLV-framed command APDUs in a 200 body, sends each to the secure element, and posts
 * the wrapped answers back. The response to that POST arrives in the inner listener, which starts
 * a fresh task with the same client, host, URI, target application and session, so rounds chain
 * until a 204 arrives without a next URI. Retries and their counter are shared with AdminSession.
 * The finished flag decides whether onPostExecute closes the client and reports to the
 * StatusCallback, or leaves that to the next round or a scheduled retry.
 */
package com.telmerex.core.remoteadmin;

import android.os.AsyncTask;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.utilities.ByteArray;
import com.telmerex.core.callback.StatusCallback;
import com.telmerex.listener.HttpResponseListener;
import com.telmerex.network.HttpPostTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public final class AdminResponseTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Receives the response to this task's POST. A null response is retried through the session
     * while retries remain; otherwise the failure is reported. Any other response starts a new
     * task carrying this round's state, so an application switched in by a header stays selected
     * for the next round.
     */
    private HttpResponseListener callback = new HttpResponseListener() {

        @Override
        public final void onHttpResponse(CloseableHttpResponse httpResponse) {
            try {
            if(httpResponse == null && AdminResponseTask.this.session.getRetriesLeft() > 0) {
                AdminResponseTask.this.retry(false);
            } else if (httpResponse == null) {
                // Thrown only to reach the catch below, which closes the client and reports the
                // failure.
                throw new Exception("No response returned and retries exceeded");
            } else {
                new AdminResponseTask(AdminResponseTask.this.secureElement, AdminResponseTask.this.listener,
                        httpResponse, AdminResponseTask.this.httpClient, AdminResponseTask.this.host,
                        AdminResponseTask.this.adminFrom, AdminResponseTask.this.uri, AdminResponseTask.this.targetApplication,
                        AdminResponseTask.this.applicationNotRunning, AdminResponseTask.this.session).execute(new Void[0]);
            }
            } catch (Exception e1) {
                try {
                    AdminResponseTask.this.httpClient.close();
                } catch (Exception e2) {
                }

                AdminResponseTask.this.listener.onFailure(e1, AdminResponseTask.this.applicationNotRunning);
            }
        }
    };

    /**
     * Set by whichever step of processResponse fails; finish reports it through onFailure, and
     * null means the session ended normally.
     */
    private Exception exception = null;
    /**
     * True once a follow-up POST or a scheduled retry owns the session, so finish must neither
     * close the shared client nor notify the listener.
     */
    private boolean finished = false;
    private StatusCallback listener;
    private SecureElement secureElement;
    private CloseableHttpResponse response;
    private CloseableHttpClient httpClient;
    private String host;
    private String adminFrom;
    /**
     * Address the answer is posted to; a 200 response with an X-Admin-Next-URI header replaces it
     * for this and later rounds.
     */
    private URI uri;
    private String targetApplication;
    private boolean applicationNotRunning = false;
    private AdminSession session;


    public AdminResponseTask(SecureElement secureElement, StatusCallback callback, CloseableHttpResponse response,
                             CloseableHttpClient client, String host, String adminFrom, URI uri, String targetApp,
                             boolean applicationNotRunning, AdminSession session) {
        this.listener = callback;
        this.secureElement = secureElement;
        this.response = response;
        this.httpClient = client;
        this.host = host;
        this.adminFrom = adminFrom;
        this.uri = uri;
        this.targetApplication = targetApp;
        this.applicationNotRunning = applicationNotRunning;
        this.session = session;
    }


    /**
     * Runs on the background thread and returns true only for a 204 without a next URI, which ends
     * the script. Every other path returns false, either with exception set for finish to report
     * or with finished set because a retry or the next POST carries the session on.
     */
    private Boolean processResponse() {
        URI nextUri = null;
        // Holds first the body size, then each command's value length, which the parsing loop uses
        // as its step.
        int numItems = 0;
        String scriptStatus = "ok";
        boolean hasBody;
        byte[] bodyAnswer;
        int statusCode = response.getStatusLine().getStatusCode();
        // only a 200 response carries commands to process
        if (statusCode == HttpStatus.SC_OK) {
            hasBody = true;

            // targeted application and next URI
            Header[] headers = response.getAllHeaders();
            nextUri = null;
            for (int k = 0; k < headers.length; k++) {
                Header nextURIHeader = headers[k];
                String name = nextURIHeader.getName();
                // The current application is closed before the named one is opened. If either step
                // fails, the status becomes unknown-application and the POST goes out without a
                // body, while the commands below are still parsed and exchanged.
                if (name.equals("X-Admin-Targeted-Application")) {

                    try {
                        // close old applet and open the targeted one
                        secureElement.close(targetApplication);

                        targetApplication = nextURIHeader.getValue();
                        secureElement.open(targetApplication);
                    } catch (Exception e) {
                        scriptStatus = "unknown-application";
                        hasBody = false;
                    }

                } else if (name.equals("X-Admin-Next-URI")) {
                    try {
                        // The header supplies only a path; the scheme is fixed to https and the
                        // host stays the session host.
                        nextUri = new URIBuilder().setScheme("https").setHost(host).setPath(nextURIHeader.getValue())
                                .build();
                    } catch (URISyntaxException e) {
                        exception = e;
                        return false;
                    }

                    new StringBuilder("TSMCONNECTION: NEXT URI SET: ").append(nextUri);
                }
            }

            byte[] commandDataArray;
            HttpEntity entity = response.getEntity();
            InputStream bodyContent = null;
            try {
                bodyContent = entity.getContent();
                commandDataArray = IOUtils.toByteArray(bodyContent);
                if (commandDataArray != null) {
                    numItems = commandDataArray.length;
                }
            } catch (IllegalStateException e) {
                this.exception = e;
                return false;
            } catch (IOException e) {
                this.exception = e;
                return false;
            } finally {
                IOUtils.closeQuietly(bodyContent);
            }

            // Answer TLVs are written after the two-byte outer header AF 80.
            int answerInsertIdx = 2;
            ArrayList<byte[]> commandsList = new ArrayList<>();
            ArrayList<Byte> answerTagsList = new ArrayList<>();
            ArrayList<byte[]> answersList = new ArrayList<>();

            // BER-TLV Verkettung
            if (commandDataArray != null) {
                // Parsing starts at index 2, past the outer tag and length, and each pass leaves
                // commandStartIdx at the start of a value, so the step numItems jumps to the next
                // tag. Example: AF 80 22 03 0A 0B 0C 00 00 yields command 0A 0B 0C under tag 22,
                // then the 00 00 pair at index 7 ends the loop.
                for (int commandStartIdx = 2; commandStartIdx < commandDataArray.length; commandStartIdx += numItems) {
                    // tag and length byte must be present
                    if (commandStartIdx + 1 >= commandDataArray.length) {
                        this.exception = new IOException("Malformed command data");
                        return false;
                    }
                    // check for end of APDUs (!apduNextLength == 0) => end
                    byte apduNextLength = commandDataArray[commandStartIdx];
                    // Only a 00 00 pair ends parsing; a lone zero byte is read as a tag.
                    if (apduNextLength == 0) {
                        byte apduNextLength2 = commandDataArray[(commandStartIdx + 1)];
                        if (apduNextLength2 == 0) {
                            break;
                        }
                    }
                    // check Tag Value
                    byte tag = (byte) (0xff & commandDataArray[(commandStartIdx++)]);
                    // Tags are kept in command order so each answer goes back under its command's
                    // tag.
                    answerTagsList.add(Byte.valueOf(tag));

                    // get APDU length
                    numItems = 0xff & commandDataArray[(commandStartIdx++)];
                    // First length bytes 0x81 to 0x84 announce one to four following length bytes;
                    // any other value is the length itself. Example: 81 90 gives a 144-byte value.
                    int lengthBytes = (numItems >= 0x81 && numItems <= 0x84) ? numItems - 0x80 : 0;
                    if (lengthBytes > commandDataArray.length - commandStartIdx) {
                        this.exception = new IOException("Malformed command data");
                        return false;
                    }
                    if (numItems == 0x81) {
                        numItems = 0xff & commandDataArray[commandStartIdx];
                        commandStartIdx++;
                    } else if (numItems == 0x82) {
                        numItems = ByteArray.getShortBE(commandDataArray, commandStartIdx);
                        commandStartIdx += 2;
                    } else if (numItems == 0x83) {
                        int highShort = ByteArray.getShortBE(commandDataArray, commandStartIdx);
                        int lowByte = 0xff & commandDataArray[(commandStartIdx + 2)];
                        numItems = highShort << 8 | lowByte;
                        commandStartIdx += 3;
                    } else if (numItems == 0x84) {
                        int highShort = ByteArray.getShortBE(commandDataArray, commandStartIdx);
                        int lowShort = ByteArray.getShortBE(commandDataArray, commandStartIdx + 2);
                        numItems = highShort << 16 | lowShort;
                        commandStartIdx += 4;
                    }

                    // Rejects a decoded length that is negative or runs past the end of the body,
                    // before the copy below.
                    if (numItems < 0 || numItems > commandDataArray.length - commandStartIdx) {
                        this.exception = new IOException("Malformed command data");
                        return false;
                    }

                    // build APDU
                    byte[] apdu = new byte[numItems];
                    System.arraycopy(commandDataArray, commandStartIdx, apdu, 0, numItems);

                    commandsList.add(apdu);

                }
            }

            // send APDUs to access element and collect answers
            byte[] sustainAnswer = null;
            int overallAnswerDataLength = 0;
            int numDataBytes;
            for (int i = 0; i < commandsList.size(); i++) {
                byte[] command =  commandsList.get(i);
                try {
                    // A SeConnectionException is retried once with the same command; a second
                    // failure aborts the round with that exception.
                    sustainAnswer = secureElement.exchange(this.targetApplication, command);
                } catch (SeConnectionException apduException) {
                    try {
                        sustainAnswer = secureElement.exchange(this.targetApplication, command);
                    } catch (SeConnectionException e) {
                        this.exception = e;
                        return false;
                    }
                }
                answersList.add(sustainAnswer);

                // add space for tag and length bytes
                overallAnswerDataLength += sustainAnswer.length + 2 + (sustainAnswer.length < 128 ? 0
                        : sustainAnswer.length < 256 ? 1 : sustainAnswer.length < 32768 ? 2 : sustainAnswer.length < 65536 ? 3 : 4);
            }

            // calculate overall answer length
            overallAnswerDataLength += 4;
            // prepare overall answer word
            bodyAnswer = new byte[overallAnswerDataLength];

            // save overall TLV encoding top layer
            bodyAnswer[0] = (byte) 0xAF;
            // The four bytes added to the total are this AF 80 header and the closing 00 00 pair;
            // with no commands the body is just AF 80 00 00.
            bodyAnswer[1] = (byte) 0x80;

            for (int i = 0; i < answersList.size(); i++) {
                byte[] answer = answersList.get(i);
                byte tagValue = answerTagsList.get(i);
                numDataBytes = answer.length;

                // save APDU TLV encoding middle layer
                bodyAnswer[answerInsertIdx++] = tagValue;
                // Each branch writes exactly as many length bytes as the sizing loop reserved, so
                // answerInsertIdx ends two bytes before the end of bodyAnswer.
                if (numDataBytes < 128) {
                    bodyAnswer[answerInsertIdx++] = (byte) numDataBytes;
                } else if (numDataBytes < 256) {
                    bodyAnswer[answerInsertIdx++] = (byte) 0x81;
                    bodyAnswer[answerInsertIdx++] = (byte) numDataBytes;
                } else if (numDataBytes < 32768) {
                    bodyAnswer[answerInsertIdx++] = (byte) 0x82;
                    bodyAnswer[answerInsertIdx++] = (byte) (numDataBytes >> 8);
                    bodyAnswer[answerInsertIdx++] = (byte) numDataBytes;
                } else if (numDataBytes < 65536) {
                    bodyAnswer[answerInsertIdx++] = (byte) 0x83;
                    bodyAnswer[answerInsertIdx++] = (byte) (numDataBytes >> 16);
                    bodyAnswer[answerInsertIdx++] = (byte) (numDataBytes >> 8);
                    bodyAnswer[answerInsertIdx++] = (byte) numDataBytes;
                } else {
                    bodyAnswer[answerInsertIdx++] = (byte) 0x84;
                    bodyAnswer[answerInsertIdx++] = (byte) (numDataBytes >> 24);
                    bodyAnswer[answerInsertIdx++] = (byte) (numDataBytes >> 16);
                    bodyAnswer[answerInsertIdx++] = (byte) (numDataBytes >> 8);
                    bodyAnswer[answerInsertIdx++] = (byte) numDataBytes;
                }

                System.arraycopy(answer, 0, bodyAnswer, answerInsertIdx, numDataBytes);
                answerInsertIdx += numDataBytes;
            }

            bodyAnswer[answerInsertIdx] = 0;
            bodyAnswer[answerInsertIdx + 1] = 0;
        } else {
            // Any non-200 status lands here; headers are checked only for the presence of a next
            // URI, and the response is closed before the branch is chosen.
            boolean noContent = statusCode == HttpStatus.SC_NO_CONTENT;
            boolean hasNextURI = false;
            for (Header header : response.getAllHeaders()) {
                if (header.getName().equals("X-Admin-Next-URI")) {
                    hasNextURI = true;
                }
            }
            IOUtils.closeQuietly(response);
            // A 204 without a next URI lets onPostExecute report success; a 204 with one falls
            // through and posts an empty answer to the current URI, since nextUri is only read
            // from 200 responses.
            if (noContent) {
                if (!hasNextURI) {
                    return true;
                }
            } else {
                // a retry resumes the session later, so nothing is posted now; without retries left it fails
                this.exception = new IOException("Unexpected status " + statusCode);
                retry(true);
                // Set after retry so that, with no retries left, the finish call inside retry
                // reports once and the later onPostExecute call returns early.
                finished = true;
                return false;
            }
            hasBody = true;
            bodyAnswer = null;
        }

        // send POST request back
        try {
            if (nextUri != null) {
                uri = nextUri;
            }
            HttpPost h = new HttpPost(uri);

            h.addHeader("Host", this.host);
            h.addHeader("X-Admin-Protocol", "globalplatform-remote-admin/1.0");
            h.addHeader("X-Admin-From", this.adminFrom);
            h.addHeader("Content-Type", "application/vnd.globalplatform.card-content-mgt-response;version=1.0");
            h.addHeader("X-Admin-Script-Status", scriptStatus);
            // An entity is attached only for a 200 round whose application switch succeeded;
            // otherwise the POST has headers only.
            if (hasBody) {
                if (bodyAnswer != null) {
                    h.setEntity(new ByteArrayEntity(bodyAnswer));
                }
            }

            HttpPostTask sendPostTask = new HttpPostTask(callback);
            sendPostTask.setRequest(h);

            Header[] headerOut = h.getAllHeaders();
            for (Header header : headerOut) {
                header.getName();
                header.getValue();
            }

            // The POST runs asynchronously on the shared client, which must stay open until its
            // response is handled; hence finished is set below.
            sendPostTask.execute(this.httpClient);
        } catch (Exception e) {
            this.exception = e;
            return false;
        }
        // the next request is in flight, so onPostExecute must not finish the session
        finished = true;
        return false;
    }

    /**
     * Closes the shared client and reports the outcome, unless finished shows another round or a
     * retry owns the session.
     */
    private void finish(Boolean success) {
        if (finished) {
            return;
        }

        try {
            this.httpClient.close();
        } catch (Exception e) {
        }
        if (this.exception == null) {
            this.listener.onStateChanged(applicationNotRunning);
        } else {
            this.listener.onFailure(this.exception, this.applicationNotRunning);
        }
    }

    /**
     * Spends the session's shared retry budget: while retries remain it decrements and schedules a
     * new request, with resume adding the X-Admin-Resume header; when none remain it finishes this
     * task, reporting any stored exception.
     */
    private void retry(boolean resume) {
        if (this.session.getRetriesLeft() > 0) {
            this.session.setRetriesLeft(this.session.getRetriesLeft() - 1);
            this.session.scheduleRetry(resume);
        } else {
            this.finish(false);
        }
    }

    @Override
    protected final Boolean doInBackground(Void[] params) {
        return this.processResponse();
    }

    @Override
    protected final void onPostExecute(Boolean success) {
        finish(success);
    }

}
