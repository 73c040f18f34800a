/*
 * Binds SMS conversation summaries to RecyclerView rows. onCreateViewHolder inflates messages_row
 * into a MessageViewHolder. onBindViewHolder fills the name, body, thread id, time and a round
 * letter avatar. A tap on a row reports its adapter position to the OnMessageClickListener given
 * to the constructor.
 */
package ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrofen.pdfexporter.R;

import model.SmsConversation;

import java.util.List;

import com.amulyakhare.textdrawable.TextDrawable;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    private List<SmsConversation> messages;
    private final OnMessageClickListener listener;

    public MessageAdapter(List<SmsConversation> messages, OnMessageClickListener listener, Context context) {
        this.messages = messages;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(MessageViewHolder viewHolder, int position) {
        // Any exception while binding is swallowed, so the row keeps whatever was set before the
        // failing call.
        try {
            SmsConversation message = messages.get(position);
            viewHolder.nameView.setText(message.getName());
            viewHolder.bodyView.setText(message.getBody());
            viewHolder.threadIdView.setText(message.getThreadId());
            viewHolder.timeView.setText(message.getTime());
            // The avatar letter is the first character of the upper-cased name, so "alice" gives
            // "A"; a null or empty name gives "-".
            String name = "-";
            if(message.getName() != null && message.getName().length() > 0) {
                name = String.valueOf(message.getName().toUpperCase().charAt(0));
            }
            TextDrawable drawable = TextDrawable.builder().beginConfig().textColor(Color.parseColor("#0C88B2")).useFont(Typeface.DEFAULT).fontSize(25).bold().toUpperCase()
                    .endConfig().buildRound(name.toUpperCase(), Color.parseColor("#00ffffff"));
            viewHolder.avatarView.setImageDrawable(drawable);
        } catch(Exception e) {
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.messages_row, parent, false);
        return new MessageViewHolder(v);
    }

    public interface OnMessageClickListener {

        void onItemClick(int position);

    }

    public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View rowView;
        private ImageView avatarView;
        private TextView nameView;
        private TextView bodyView;
        private TextView threadIdView;
        private TextView timeView;

        public MessageViewHolder(View v) {
            super(v);
            this.rowView = v;
            avatarView = v.findViewById(R.id.userImage);
            nameView = v.findViewById(R.id.userNameNumber);
            bodyView = v.findViewById(R.id.messageBody);
            timeView = v.findViewById(R.id.messageTime);
            threadIdView = v.findViewById(R.id.threadID);
            // The holder is its own click listener, registered once when the view is created
            // rather than on each bind.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the data is
                // changing, and that value is passed on unchanged. Exceptions thrown by the
                // listener are swallowed.
                listener.onItemClick(getAdapterPosition());
            } catch(Exception e) {
            }
        }
    }

}
