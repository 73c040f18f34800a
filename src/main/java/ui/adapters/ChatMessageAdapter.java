/*
 * Builds list rows for chat messages through BaseAdapter. The count, items and ids come straight
 * from the message list (the id equals the position). getView picks a right- or left-aligned
 * layout by direction and fills in the body, time and name.
 */
package ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrofen.pdfexporter.R;

import model.ChatMessage;

import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {

    LayoutInflater inflater;
    private Context context;
    private List<ChatMessage> messages;

    public ChatMessageAdapter(Context context, List<ChatMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.messages.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage message = this.messages.get(position);
        // The inflater is fetched lazily on the first getView and kept for later calls.
        if(this.inflater == null) {
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        View vi;
        // A fresh row is inflated on every call, so a row of one direction is never reused for the
        // other. Inflating with a null parent leaves the layout root's params unapplied.
        if(this.messages.get(position).isOutgoing()) {
            vi = this.inflater.inflate(R.layout.chat_list_item_message_right, null);
            TextView message_body = vi.findViewById(R.id.chat_message_messageBody);
            message_body.setBackgroundResource(R.drawable.chat_bg_msg_color);
        } else {
            vi = this.inflater.inflate(R.layout.chat_list_item_message_left, null);
        }
        TextView message_label = vi.findViewById(R.id.chat_label);
        TextView message_time = vi.findViewById(R.id.chat_message_messages_time);
        // Both layouts must contain these three ids, or the setText calls below throw
        // NullPointerException.
        TextView message_body = vi.findViewById(R.id.chat_message_messageBody);
        message_body.setText(message.getBody());
        message_time.setText(message.getTime());
        message_label.setText(message.getName());
        return vi;
    }
}
