/*
 * Array adapter that draws each Country as a list row with flag, name, connection count and load.
 * Rows are inflated once and then recycled, with a ViewHolder caching their child views in the
 * view's tag.
 */
package com.jaltemex.nexgworld;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.haipq.android.flagkit.FlagImageView;
import com.jaltemex.common.Country;

import java.util.List;
import java.util.Locale;

public class MyAdapter extends ArrayAdapter <Country> {
    Context myContext;
    LayoutInflater inflater;
    List<Country> countryList=null;
    public MyAdapter(Context context, int resource, List<Country> objects) {
        super(context, resource, objects);
        myContext=context;
        countryList=objects;
        inflater=LayoutInflater.from(context);
    }
    private class ViewHolder{
        TextView tvSname;
        TextView tvTxt_Connection;
        TextView tvTxt_Load;
        FlagImageView flagImageView;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no row is available for reuse, so one is inflated and its views
        // are looked up once; otherwise the cached holder is read back from the tag.
        ViewHolder holder=null;
        if(convertView==null){
            holder=new ViewHolder();
            convertView=inflater.inflate(R.layout.list_item,null);
            holder.tvSname=convertView.findViewById(R.id.tvtext_item);
            holder.flagImageView = convertView.findViewById(R.id.flagView);
            holder.tvTxt_Connection= convertView.findViewById(R.id.tvTxt_connection);
            holder.tvTxt_Load=convertView.findViewById(R.id.tvTxt_load);
            convertView.setTag(holder);
        }else {
            holder=(ViewHolder)convertView.getTag();
        }

        // The drawable name comes from the country code in lowercase, e.g. code "US" gives
        // "flag_us".
        String flag_name="flag_"+countryList.get(position).getCode_country().toLowerCase(Locale.ROOT);
        // getIdentifier returns 0 when no drawable of that name exists in the package.
        int imageResource = myContext.getResources().getIdentifier(flag_name, "drawable", "com.jaltemex.nexgworld");
        holder.flagImageView.setImageResource(imageResource);
        holder.tvSname.setText(countryList.get(position).getName_country());
        holder.tvTxt_Connection.setText(String.valueOf(countryList.get(position).getConnections()));
        // The cast to int drops any fractional part, so a load of 42.9 displays as "42".
        holder.tvTxt_Load.setText(String.valueOf((int)countryList.get(position).getLoad()));
        System.out.println("List view show in main activity ");
        return convertView;
    }
    public String getEmojiByUnicode(int unicode){
        return new String(Character.toChars(unicode));
    }
}
