/*
 * Builds the compose screen for either a new discussion or a new message, chosen by the "Type"
 * argument. initUI sets up the title, comment and recipient fields, a banner image sized from the
 * fragment width, and a dialog that inserts entity links into the comment. Recipient suggestions
 * come back through RecipientAction callbacks, and the adapter changes are posted through the
 * handler h. recipientList is rebuilt from RecipientSpan markup in the recipient field, and send
 * reads it for messages. enableButton blocks a second submit while a send is in flight and is set
 * back on every error path.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.DiscussionAction;
import com.melvavan.actions.RecipientAction;
import com.melvavan.activity.DiscussionPage;
import com.melvavan.activity.MessagePage;
import com.melvavan.data.Discussion;
import com.melvavan.data.Entity;
import com.melvavan.data.Recipient;
import com.melvavan.ui.DialogSearchReference;
import com.melvavan.ui.RecipientArrayAdapter;
import com.melvavan.ui.RecipientSpan;
import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Printer;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCacheCallback;

import java.util.List;

public class NewDiscussionFragment extends MelvavanFragment {

    private static Logger logger = Logger.getLogger(NewDiscussionFragment.class);

    /**
     * Values of the "Type" argument. Any other value, such as the default 0, hides neither the
     * recipient field nor the titles view, and send treats it as a message because send only tests
     * for TYPE_NEW_DISCUSSION.
     */
    public static final int TYPE_NEW_DISCUSSION = 1;
    public static final int TYPE_NEW_MESSAGE = 2;
    /**
     * Set once in initData. initUI reads the argument again directly, but send branches on this
     * field.
     */
    int type;

    TextView pageTitle;
    TextView pageSubTitle;
    EditText title;
    EditText comment;
    MultiAutoCompleteTextView recipient;

    /**
     * Cleared by the submit click before send runs. It is restored by send's catch block or by
     * either callback's onError. On success the activity finishes, so the field stays false.
     */
    boolean enableButton = true;

    /**
     * Filled by addRecipient for a preset recipient, and cleared and refilled from spans by
     * getRecipients. A recipient added only through addRecipient therefore disappears from this
     * list as soon as getRecipients runs.
     */
    MyList<Recipient> recipientList = new MyList<>();
    /**
     * Set only for TYPE_NEW_MESSAGE with a positive "ID". send falls back to it when the recipient
     * field holds no spans.
     */
    Recipient singleRecipient;

    @Override
    public void setOnTouchListener(View.OnTouchListener touchListener) {
        // No need.
    }

    @Override
    protected int getLayoutID() {
        return R.layout.new_discussion_page;
    }

    @Override
    protected void initData() throws Exception {
        // Becomes 0 when the argument is absent, and 0 matches neither type constant.
        type = getArgumentInt("Type", 0);
    }

    @Override
    protected void initUI() throws Exception {
        if (logger.isDebug())
            logger.debug("iniUI args: " + Printer.print(getArguments()));
        // Reset so that a rebuilt view always starts with submit allowed.
        enableButton = true;

        pageTitle = (TextView) findViewById(R.id.pageTitle);
        String tit = getArgumentString("ForumTitle");
        if (!GenUtils.isBlank(tit)) {
            pageTitle.setText(tit);
        } else {
            pageTitle.setVisibility(View.GONE);
        }

        pageSubTitle = (TextView) findViewById(R.id.pageSubTitle);
        // The subtitle lists the chosen recipients. Tapping it calls loadDeleter, which returns at
        // once when no recipient is held.
        pageSubTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDeleter();
            }
        });

        String sub = getArgumentString("SubTitle");
        setSubtitle(sub);

        title = (EditText) findViewById(R.id.title);

        comment = (EditText) findViewById(R.id.comment);

        recipient = (MultiAutoCompleteTextView) findViewById(R.id.recipient);

        // Initial suggestion load. An empty result only matters for a message with no preset
        // recipient (ID 0). In that case the user is told, and the Runnable handed to notifyUser
        // finishes the activity.
        RecipientAction.get().loadRecipients(new Callback<List<Recipient>>() {
            @Override
            public void onSuccess(final List<Recipient> result) {
                if (result.size() == 0) {

                    // No recipients available: tell the user, unless a specific recipient
                    // was passed in for a new message.

                    if (getArgumentInt("Type", 0) == TYPE_NEW_MESSAGE &&
                            getArgumentLong("ID", 0L) == 0L) {

                        notifyUser(Langs.get(getCtx(), R.string.new_message_no_mates_title),
                                Langs.get(getCtx(), R.string.new_message_no_mates_body), new Runnable() {
                            @Override
                            public void run() {
                                // Close the page and return to the previous one.
                                getCtx().finish();
                            }
                        });
                    }
                } else {
                    // The adapter and tokenizer are set in a Runnable posted through h, not
                    // directly inside the callback. CommaTokenizer lets several comma-separated
                    // recipients share the one field.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            recipient.setAdapter(new RecipientArrayAdapter<Recipient>(getCtx(),
                                    android.R.layout.simple_list_item_1,
                                    result));
                            recipient.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                        }
                    });
                }
            }
        });

        // Every text change sends the whole current text to updateSearch. A non-empty result
        // replaces the adapter and forces the dropdown open. A null or empty result only logs, so
        // the previous adapter and its suggestions stay.
        recipient.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Refresh the suggestions for the text typed so far.
                RecipientAction.get().updateSearch(s, new Callback<List<Recipient>>() {

                    @Override
                    public void onSuccess(List<Recipient> result) {
                        if (result == null) {
                            if (logger.isDebug())
                                logger.debug("updated recipient list is null for " + s);
                        } else if (result.size() == 0) {
                            if (logger.isDebug())
                                logger.debug("updated recipient list is empty for " + s);
                        } else {
                            final List<Recipient> r = result;
                            h.post(new Runnable() {
                                @Override
                                public void run() {

                                    recipient.setAdapter(new RecipientArrayAdapter<Recipient>(getCtx(),
                                            android.R.layout.simple_list_item_1,
                                            r));
                                    recipient.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                                    recipient.showDropDown();
                                    // Reporting r.size() as the filter result makes the view treat
                                    // filtering as finished with that many items, so the dropdown
                                    // shows the new list straight away.
                                    recipient.onFilterComplete(r.size());
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // When the user picks a recipient from the list, rebuild the recipient list.
        recipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // By the time this runs, the chosen item has been put into the field. getRecipients
            // then re-reads whatever RecipientSpan markup the field now holds.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (logger.isDebug())
                    logger.debug("onItemClick list, text: " + recipient.getText());
                getRecipients();
            }
        });

        // When the cursor is collapsed on a RecipientSpan, the Delete key removes that span's
        // whole text in one press instead of one character. For example, with a span over "Ann" at
        // 0..3 and the cursor at 3, the three characters go together. Returning true consumes the
        // key so that the default deletion does not also run.
        recipient.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean handled = false;
                if (v instanceof EditText) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                        Editable buffer = ((EditText) v).getText();
                        int start = Selection.getSelectionStart(buffer);
                        int end = Selection.getSelectionEnd(buffer);
                        // A selected range is left to normal deletion. Only the first span found,
                        // link[0], is removed.
                        if (start == end) {

                            RecipientSpan[] link = buffer.getSpans(start, end, RecipientSpan.class);
                            if (link.length > 0) {
                                buffer.replace(buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), "");
                                buffer.removeSpan(link[0]);
                                getRecipients();
                                handled = true;
                            }
                        }
                    }
                }

                return handled;
            }
        });

        // A message with a positive ID has a fixed recipient, so the field is hidden. A message
        // without an ID hides the titles view and lets the user pick recipients. A discussion
        // hides the recipient field entirely.
        if (getArgumentInt("Type", 0) == TYPE_NEW_MESSAGE) {
            long recipientID = getArgumentLong("ID", 0L);
            String recipientName = getArgumentString("Name", null);
            if (recipientID > 0) {
                singleRecipient = new Recipient(recipientID, recipientName);
                // addRecipient also writes the "To: ..." subtitle and clears the field.
                addRecipient(singleRecipient);

                // Since no other user can be added, we are going to hide the recipient field.
                recipient.setVisibility(View.GONE);

            } // If we didn't get an ID, then let's allow the user select his own recipients.
            else
                findViewById(R.id.titles).setVisibility(View.GONE);

        } else if (getArgumentInt("Type", 0) == TYPE_NEW_DISCUSSION) {
            recipient.setVisibility(View.GONE);
        }

        // Now the banner image
        String bannerImageStr = getArgumentString("Image");

        final FrameLayout imgFrameLayout;
        final ImageFrame frame;
        imgFrameLayout = (FrameLayout) findViewById(R.id.imgFrameLayout);
        frame = (ImageFrame) findViewById(R.id.bannerImg);

        // If we have no image at all, then we will just hide
        if (GenUtils.isBlank(bannerImageStr))
            frame.setVisibility(View.GONE);
        else {

            // Size the image to the full width, with half of that as height.
            int w = getWidth();
            // Height is half the width, so a width of 1080 gives 1080 x 540. Inside this block h
            // is this local height and not the handler field.
            int h = w / 2;

            if (logger.isDebug()) {
                logger.debug("img frame using w(" + w + ") h(" + h + ")");
            }

            ViewGroup.LayoutParams params = imgFrameLayout.getLayoutParams();
            // When the view has no params yet, new ones are created and set. Otherwise the
            // existing params are edited in place. The same rule is repeated for the frame below.
            if (params == null) {
                if (logger.isDebug())
                    logger.debug("frameLayout - making new layout");
                params = new ViewGroup.LayoutParams(w, h);
                imgFrameLayout.setLayoutParams(params);
            } else {
                if (logger.isDebug())
                    logger.debug("frameLayout - editing existing layout");
                params.width = w;
                params.height = h;
            }

            params = frame.getLayoutParams();
            if (params == null) {
                if (logger.isDebug())
                    logger.debug("frame - making new layout");
                params = new ViewGroup.LayoutParams(w, h);
                frame.setLayoutParams(params);
            } else {
                if (logger.isDebug())
                    logger.debug("frame - editing existing layout");
                params.width = w;
                params.height = h;
            }

            ImgCacheCallback callback = new ImgCacheCallback(getCtx()) {
                @Override
                public void onSuccess(Bitmap bmp) {
                    frame.setImageBitmap(bmp);
                }
            };
            // The cache is asked to deliver the bitmap at the same w x h as the frame.
            callback.setDimensions(w, h, false);
            App.get().getImgCache().load(bannerImageStr, callback);
        }

        comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // start is the index of the first changed character and count is the number of
                // characters inserted. The length check skips deletions at the end, where start
                // equals the length. Only a single typed '@' opens the dialog; a paste of several
                // characters that includes '@' does not.
                if (start < s.length()) {
                    char lastCharacter = s.charAt(start);
                    if (count == 1 && lastCharacter == '@') {
                        OpenLinkDialog();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        comment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // On key down, the one key code matched below also opens the link dialog and
                    // consumes the event. Every other key falls through to default handling.
                    switch (keyCode) {
                        case 77:
                            OpenLinkDialog();
                            handled = true;
                            break;
                    }
                }
                return handled;
            }
        });

        Button insertButton = (Button) findViewById(R.id.insertButton);
        insertButton.setText("@");
        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenLinkDialog();
            }
        });

        Button submitComment = (Button) findViewById(R.id.submitComment);
        submitComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores repeat taps until send or its callbacks set the flag back.
                if (enableButton) {
                    enableButton = false;
                    send();
                }
            }
        });
    }

    /**
     * The list is cleared before it is refilled, so its order follows the order of the spans
     * returned by getSpans. A recipient held only through addRecipient is lost here, which is why
     * send falls back to singleRecipient.
     */
    private void getRecipients() {
        // Rebuild the recipient list from the recipient spans in the text.

        Spannable text = recipient.getText();
        RecipientSpan[] recipients = text.getSpans(0, text.length(), RecipientSpan.class);

        recipientList.clear();
        for (RecipientSpan recip : recipients) {
            recipientList.add(recip.getRecipient());
        }
    }

    /**
     * The chosen entity's HTML link is inserted into the comment field through DiscussionAction.
     */
    private void OpenLinkDialog() {
        FragmentManager fm = getCtx().getSupportFragmentManager();
        DialogSearchReference dialogChoose = new DialogSearchReference();
        dialogChoose.setSelectionListener(new DialogSearchReference.SearchSelectionListener() {
            @Override
            public void onEntitySelected(Entity entity) {
                DiscussionAction.get().AddLinkToEditable(getCtx(), comment, entity.getHtmlLink());
            }
        });

        dialogChoose.show(fm, "dialog_search_reference");
    }

    private void setSubtitle(String sub) {
        if (logger.isDebug()) logger.debug("setSubtitle(" + sub + ")");

        if (!GenUtils.isBlank(sub)) {
            pageSubTitle.setText(sub);
            pageSubTitle.setVisibility(View.VISIBLE);
        } else
            pageSubTitle.setVisibility(View.GONE);
    }

    private void loadDeleter() {
        if (recipientList == null || recipientList.size() == 0)
            return;

        // Deleting recipients is not implemented yet; only a notice is shown.
        toast("We'd now ask if they wanted to delete anybody");
    }

    /**
     * A duplicate, as judged by contains, throws into the local catch, which clears the field and
     * shows the error. The subtitle joins every recipient with ", ", for example "To: Ann, Bob".
     */
    private void addRecipient(Recipient r) {
        try {
            if (logger.isDebug()) logger.debug("addRecipient(" + r + ")");
            if (recipientList.contains(r))
                throw new Exception("You've already added '" + r.getName() + "'!");

            recipientList.add(r);
            setSubtitle("To: " + recipientList.toString(", "));
            recipient.setText("");
        } catch (Exception e) {
            recipient.setText("");
            showError(e);
        }
    }

    /**
     * Title is checked before body. A blank value throws to the outer catch, which shows the error
     * and re-enables submit. The discussion call passes the comment's Editable rather than its
     * string, together with the "ID" argument. On success DiscussionPage is opened and this
     * activity finishes.
     */
    protected void send() {
        try {
            String tit = title.getText().toString();
            String body = comment.getText().toString();

            if (GenUtils.isBlank(tit)) throw new Exception("Please enter a title!");
            if (GenUtils.isBlank(body)) throw new Exception("Please enter a comment!");

            if (type == TYPE_NEW_DISCUSSION) {
                DiscussionAction.get().createDiscussion(getCtx(), tit, comment.getText(), getArgumentLong("ID", 0L), new Callback<Discussion>() {
                    @Override
                    public void onSuccess(Discussion d) {
                        Intent link = DiscussionPage.createLink(getCtx(),
                                d.getId(), DiscussionAction.get().getDiscussionPostsUrl(d.getId()), "Discussion", d.getForumLink(),
                                d.getTitle(), d.getNumPosts(), d.isCurrentUserFollower());
                        startActivity(link);
                        getCtx().finish();
                    }

                    @Override
                    public void onError(Exception e) {
                        enableButton = true;
                        showError(e);
                    }
                });
            } else {

                // Spans are re-read first. If none are found, a new one-element list holding
                // singleRecipient is used. If neither exists, the send is refused. Otherwise
                // recipients refers to recipientList itself.
                getRecipients();

                MyList<Recipient> recipients = recipientList;
                if (recipientList == null || recipientList.size() == 0) {
                    if (singleRecipient == null)
                        throw new Exception("Please add recipients!");

                    recipients = new MyList<>(1);
                    recipients.add(singleRecipient);
                }

                DiscussionAction.get().sendMessage(getCtx(), tit, comment.getText(), recipients, new Callback<Discussion>() {
                    @Override
                    public void onSuccess(Discussion d) {
                        Intent i = MessagePage.createMessageLink(getCtx(), d);
                        startActivity(i);
                        getCtx().finish();
                    }

                    @Override
                    public void onError(Exception e) {
                        enableButton = true;
                        showError(e);
                    }
                });
            }
        } catch (final Exception e) {
            showError(e);
            enableButton = true;
        }
    }
}
