package app.widget;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.JsonUtils;
import m.z1.widget.content.ContentView;

/**
 * Shows content in an activity: a list of entries (url holds the list JSON; a tap on an entry is
 * sent to the listener as "onclick" with the entry JSON), or one entry (url holds the entry JSON)
 * in a ContentView. The widget manager may set the display properties first.
 */
public abstract class EmbeddableContentContainer<T extends Activity> {

	public enum DisplayScheme {
		displayAsList, displayAsDetail
	}

	public T activity;
	public WidgetListener listener = null;
	public BaseWidget widgetManager = null;
	public BaseWidget currentWidget = null;
	public String url;
	private final DisplayScheme scheme;

	public EmbeddableContentContainer(T activity, DisplayScheme scheme, String url) {
		this.activity = activity;
		this.scheme = scheme;
		this.url = url;
	}

	/**
	 * Opens the given entry JSON.
	 */
	public abstract void setUrl(String url);

	public abstract String getEmptyMessage();

	@SuppressWarnings("unchecked")
	public void showContent() {
		ContentView detail = scheme == DisplayScheme.displayAsDetail ? contentView() : null;
		if (widgetManager != null)
			widgetManager.onEvent(scheme.name(), detail);
		if (scheme == DisplayScheme.displayAsDetail) {
			((ContentView) currentWidget).render();
			return;
		}
		final List<Map<String, Object>> entries = url == null ? new ArrayList<Map<String, Object>>()
				: (List<Map<String, Object>>) JsonUtils.parseObject(url, ArrayList.class);
		if (entries.isEmpty()) {
			TextView empty = new TextView(activity);
			empty.setText(getEmptyMessage());
			activity.setContentView(empty);
			return;
		}
		List<String> titles = new ArrayList<String>();
		for (Map<String, Object> entry : entries)
			titles.add(String.valueOf(entry.get("title")));
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onEvent("onclick", new JsonUtils().toJson(entries.get(position)));
			}
		});
		activity.setContentView(list);
	}

	private ContentView contentView() {
		ContentView view = new ContentView(activity, "faq", url, null, ContentView.Strategy.content);
		view.activity = activity;
		view.messenger = listener;
		currentWidget = view;
		return view;
	}
}
