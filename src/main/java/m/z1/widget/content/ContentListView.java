package m.z1.widget.content;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.JsonUtils;
import app.widget.BaseWidget;
import app.widget.Container;
import app.widget.WidgetListener;

/**
 * Lists the items of a content message ({"items":[{id, title, contentUrl, ...}]}, or one item
 * alone) by title. A tap sends the item JSON to the messenger as "onclick".
 */
public final class ContentListView extends BaseWidget {
    public WidgetListener messenger = null;
    private final Container container;
    private final String type;
    private final String contentJson;

    public ContentListView(Container container, String type, String contentJson) {
        super(container);
        this.container = container;
        this.type = type;
        this.contentJson = contentJson;
    }

    @SuppressWarnings("unchecked")
    public final void render() {
        Map<String, Object> content = new JsonUtils().parseMap(contentJson);
        final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        if (content != null && content.get("items") instanceof List) {
            items.addAll((List<Map<String, Object>>) content.get("items"));
        } else if (content != null) {
            items.add(content);
        }
        List<String> titles = new ArrayList<String>();
        for (Map<String, Object> item : items) {
            titles.add(String.valueOf(item.get("title")));
        }
        ListView list = new ListView(container);
        list.setAdapter(new ArrayAdapter<String>(container, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                messenger.onEvent("onclick", new JsonUtils().toJson(items.get(position)));
            }
        });
        container.setContentView(list);
    }

    @Override
    public final void onDone() {
        messenger.onEvent("onlistclose", "list");
        container.finish();
    }
}
