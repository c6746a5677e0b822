/*
 * Shows a dialog that lets the user pick tags from a collapsible tag tree and reports the picked
 * ids as one comma-delimited string such as ",3,7,". The dialog's selectedIds string drives three
 * things: the chips in the flow layout, the selection flags on the tree nodes, and the listener
 * result. Tapping a tree row, adding a tag through TagEditFragment, or tapping a chip each update
 * all three together. TagSelectionModel flattens the visible part of the tree into a list, and
 * TagFolderAdapter draws that list. Which folders are expanded is loaded from ConfigCenter on
 * creation and written back in onDetach.
 */
package com.dranozo.android.phone.tag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tag.ui.TagNode;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.utils.FlowLayout;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Tag;
import com.dranozo.sys.TagSys;
import app.ui.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签选择框
 * **/
public class TagSelectDialog extends DialogFragment implements OnClickListener,TagEditFragment.TagAddCallback
{
	/**
	 * 已选择的标签id
	 * */
	public String selectedIds=""; 
	public FlowLayout tagFlowLayout;
	public TagSelectionModel selectionModel;
	public RecyclerView.Adapter folderAdapter; 
	public RecyclerView tagRecyclerView; 
	public OnTagsSelectedListener listener;   
	
	/**
	 * The listener is kept only in a field, not in the arguments bundle, so it is lost when the
	 * fragment is re-created; setListener can attach it again.
	 */
	public static TagSelectDialog newInstance(String ids, OnTagsSelectedListener exportFileSelectedListener) {
		  TagSelectDialog dialog = new TagSelectDialog();
	        Bundle args = new Bundle();
	        args.putString("ids", ids);
	        dialog.setArguments(args);
	        dialog.listener = exportFileSelectedListener;
	        return dialog;
	}

	public void setListener(OnTagsSelectedListener _listener){
		this.listener = _listener;
	}
	
	public final void confirmSelection(){
		// Hands over the raw delimited string, for example ",3,7,", not a list of ids.
		if(listener!=null)listener.onTagsSelected(selectedIds);
		dismiss(); 
	}

	public final void bindData(){  
	     // Rebuilds the flattened node list before notifying, so the adapter's count and positions
	     // match the new tree.
	     selectionModel.reload();
		 folderAdapter.notifyDataSetChanged();
	}
	
	public final void clear(){
		// Reports an empty string as the result, whatever was picked before.
		if(listener!=null)listener.onTagsSelected("");
		dismiss(); 
	}
	 
	@Override
	public void onTagSaved(Tag tag) { 
		// Only General tags become selected chips; a saved Dir tag just appears in the tree after
		// bindData.
		if(tag.getTagType()== Tag.TagType.General){
			addTag(tag);
			selectionModel.setSelectedIds(selectedIds);
		} 
		bindData();
	}
	/**
	 * 标签选择结果回调
	 * */
	 
    public interface OnTagsSelectedListener {
        void onTagsSelected(String ids);
    }
	
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.imgAdd: 
				showAddDialog();
				break;  
			case R.id.imgAdmin:
				dismiss();
				// The activity is started with FLAG_ACTIVITY_NEW_TASK after the dialog has already
				// been dismissed.
				Intent intent = new Intent(getContext(), TagAdminActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case R.id.btn_ok:
				confirmSelection();
				break;
			case R.id.btn_clear:
				clear();
				break;
			case R.id.btn_cancel:
				dismiss();
				break;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 if (getArguments() != null) { 
			// Wraps the passed ids in commas, so "3,7" becomes ",3,7,".
			selectedIds += ","+getArguments().getString("ids") + ","; 
	     } 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    	View v = inflater.inflate(R.layout.tag_select_fragment, container, false);
    	v.findViewById(R.id.imgAdd).setOnClickListener(this); 
    	v.findViewById(R.id.imgAdmin).setOnClickListener(this);
    	v.findViewById(R.id.btn_ok).setOnClickListener(this);
    	v.findViewById(R.id.btn_clear).setOnClickListener(this);
    	v.findViewById(R.id.btn_cancel).setOnClickListener(this);
   	    this.tagFlowLayout = v.findViewById(R.id.flowLayout_tag);

		this.tagRecyclerView = v.findViewById(R.id.recycler_view);
		tagRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		
		 
		 if (savedInstanceState != null) {
			 // A saved selection replaces the one built from the arguments in onCreate.
			 selectedIds = savedInstanceState.getString("ids"); 
			 
			 FragmentManager fm = getFragmentManager();
	         // "addFragment" is the tag showAddDialog uses, so an edit dialog left open across
	         // re-creation is wired back to this dialog.
	         Fragment fragment = fm.findFragmentByTag("addFragment");
	         if (fragment != null) { 
	        	 ((TagEditFragment)fragment).setListener(this); 
	         }
	     }
		 
		 // The model and adapter are created only after selectedIds has its final value, because
		 // the model copies that string to decide which nodes start selected.
		 selectionModel = new TagSelectionModel(selectedIds);
		 folderAdapter = new TagFolderAdapter(getContext()); 
		 tagRecyclerView.setAdapter(folderAdapter);  
		 bindData();
		 refreshTagViews();
		 return v;
	}  
	
	/**
	 * TagSelectionModel表示抽象的Tag的层级格式
	 * */ 
	public class TagSelectionModel{
		public List<TagNode> items;
		/**
		 * 选择的id格式化后逗号分割的字符串，如",id1,id2,id3,"
		 * */
		public String selectedIds;
		/**
		 * 展开的结点的id格式化后逗号分割的字符串，如",id1,id2,id3,"
		 * */
		public String expandedIds;
		
		public TagSelectionModel(String _selectedIds){
			this.items = new ArrayList<TagNode>();
			this.selectedIds = _selectedIds;
			ConfigCenter cc = new ConfigCenter();
			// Expanded ids come from ConfigCenter and use the same ",id," format as selectedIds.
			this.expandedIds=cc.getTagSelectTreeStatu();
		}
		/**
		 * 重新填充结点
		 * */
		public void reload(){
			// Walks the tree depth-first from the root, so list order is the order the rows appear
			// on screen.
			items.clear();
			Tag tree=TagSys.getRootTag();
			addChildren(tree);
		}
		public final void addChildren(Tag pTag)
		{
			if (pTag == null) return;
			// Children of a collapsed folder are never added, so they take no position in the
			// list.
			for (Tag t : pTag.getChilds())
			{
				Tag.TagType ftag = t.getTagType();
				switch (ftag)
				{
				// Tags of any other type are skipped together with their whole subtree.
				case Dir:
				case General:
					String id=","+t.getTagId()+",";
					boolean isExpand=expandedIds.contains(id);
					boolean isSelect=selectedIds.contains(id);
					TagNode node = new TagNode(t);
					node.setExpanded(isExpand);
					node.setSelected(isSelect);
					items.add(node);  
					if (isExpand) addChildren(t);
					break;
				}
			} 
		}

		public int getCount() {
			return items.size();
		}	
		
		/**
		 * 获取展开的id格式化后逗号分割的字符串
		 * */
		public String getSelectedIdsString(){
			// Despite the name, this collects the ids of expanded nodes, for example ",2,5,";
			// onDetach stores the result as the saved tree state.
			StringBuilder eids=new StringBuilder(",");
			for (TagNode t : items)
			{
				if(t.isExpanded())eids.append(t.getTag().getTagId()+",");
			}
			return eids.toString(); 
		}

		public int indexOfTag(String id) {
			String identifier = null;
			// Linear search over the visible nodes only, so it returns -1 for a tag that is hidden
			// inside a collapsed folder.
			for (int i = 0, count = getCount(); i < count; i++) {
				identifier = getItem(i).getTag().getTagId();
				if (identifier.equals(id)) {
					return i;
				}
			}
			return -1;
		}

		public TagNode getItem(int position) {
			if (position < 0 || position >= getCount()) {
				return null;
			}
			return (TagNode) items.get(position);
		}
		
		public void setSelectedIds(String ids){
			this.selectedIds=ids;
		}
		
		public void toggleExpand(TagNode node){
			if(node.isExpanded()){
				// Collapsing turns ",2,5," into ",5," when id 2 is removed; expanding appends "5,"
				// and relies on the string already ending with a comma.
				this.expandedIds=this.expandedIds.replace(","+node.getTag().getTagId()+",",",");
			}else this.expandedIds+=node.getTag().getTagId()+",";
			// A full reload is needed because expanding or collapsing adds or removes a whole run
			// of rows.
			reload();
		}
	}
	
	public class TagFolderAdapter extends RecyclerView.Adapter<TagFolderAdapter.TagFolderViewHolder> {
		
        public int indentWidth;

        public TagFolderAdapter(Context context){
            indentWidth = DensityUtil.dp2px(context, 20.0F);
        }

        public final int getIndentPadding(String tagId){
            // Id "0" gets no indent; any other tag is indented 20dp per level from TagSys, so
            // level 2 gives 40dp converted to pixels.
            if(tagId.equals("0")) return 0;

            return TagSys.getLevel(tagId) * indentWidth;
        }

        public class TagFolderViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mainLayout;    //主Layout

            public FrameLayout childLayout;    //子Layout 完成选择和层级树状图选择的点击两个功能
            public ImageView folderIcon;
            public TextView nameText;

            public FrameLayout levelLayout; //层级树状图选择
            public ImageView expandIcon;

            public TagFolderViewHolder(View view) {
                super(view);
                mainLayout=view.findViewById(R.id.lyMain);
                levelLayout=view.findViewById(R.id.flyLevel);
                nameText=view.findViewById(R.id.txtName);
                childLayout=view.findViewById(R.id.flyChild);
                folderIcon=view.findViewById(R.id.imgFolder);
                expandIcon=view.findViewById(R.id.imgExp);
            }
        }

        @Override
        public TagFolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_list_item, parent, false);
            return new TagFolderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TagFolderViewHolder holder, final int position) {
            // Positions index the model's flattened list, so they stay valid only until the next
            // reload.
            TagNode item = selectionModel.getItem(position);
            holder.nameText.setText(item.getTag().getName());
            String tagId=item.getTag().getTagId();
            holder.levelLayout.setPadding(getIndentPadding(tagId),0,0,0);
            // Visibility is reset on every bind because holders are recycled.
            holder.childLayout.setVisibility(View.VISIBLE);

            // The same expandIcon shows an arrow for folders and a checkbox for tags.
            if(item.getTag().getTagType() == Tag.TagType.Dir){
                holder.expandIcon.setImageResource(item.isExpanded()? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
                holder.folderIcon.setImageResource(item.isExpanded()? R.drawable.ic_folder_tag_open : R.drawable.ic_folder_tag);
            }else {
                holder.folderIcon.setImageResource(R.drawable.ic_tag);
                holder.expandIcon.setImageResource(item.isSelected()? R.drawable.ic_check_box : R.drawable.ic_check_box_outline);
            }

            // All three click areas route to onItemClick with the position captured at bind time.
            holder.mainLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					 TagSelectDialog.this.onItemClick(position);
				}
            	
            });

            holder.childLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TagSelectDialog.this.onItemClick(position);
                }
            });

            holder.levelLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) { 
					 TagSelectDialog.this.onItemClick(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The model is null until onCreateView has run, so the count is 0 before then.
            return selectionModel == null ?  0 :  selectionModel.getCount();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
	
	public final void onItemClick(int position){
		TagNode tn=selectionModel.getItem(position);
		if(tn==null)return;
		Tag tag = tn.getTag();  
		// Tapping a folder toggles it and redraws the whole list; tapping a tag toggles only that
		// row.
		if (tag.getTagType() == Tag.TagType.Dir) {
			selectionModel.toggleExpand(tn);
			folderAdapter.notifyDataSetChanged();
		}else{
			if(tn.isSelected()){
				tn.setSelected(false);
				// deselectTag finds the chip, and removeTagView then also clears the id from
				// selectedIds and redraws the row.
				deselectTag(tag);
				folderAdapter.notifyItemChanged(position);
			}else{
				tn.setSelected(true); 
				addTag(tag); 
				folderAdapter.notifyItemChanged(position);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("ids", selectedIds);
	}

	public final void addTag(Tag tag){ 
		if(tag==null) return;
		String id=toDelimited(tag.getTagId());
		// Stops a repeat id from adding a second chip; the id is appended as "7," after the
		// trailing comma, so ",3," becomes ",3,7,".
		if(selectedIds.contains(id))return;
		selectedIds+=tag.getTagId()+",";
		tagFlowLayout.addView(createTagView(tag));
		selectionModel.setSelectedIds(selectedIds);
	}

	public final String toDelimited(String id){return ","+id+",";}

	 /**
     * 根据已选择的tagIds 来获取对应的tag对象
     */
    public final List<Tag> getSelectedTags(){
    	List<Tag> result = new ArrayList<Tag>();
    	// Splitting ",3,7," gives "", "3", "7"; the empty piece is skipped, as is any id TagSys no
    	// longer knows.
    	String[] ids= selectedIds.split(","); 
    	Tag tag;
    	for(String id:ids){
    		if(id.isEmpty()||id.equals(","))continue;
    		tag=TagSys.getTagById(id);
    		if(tag!=null)result.add(tag);
    	}
    	
    	return result;
    }

    public final TagItemView createTagView(Tag tag){
         TagItemView itemView = new TagItemView(this.getContext(),tag.getName());
         itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
         itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TagSelectDialog.this.removeTagView(v);
            }
        });
        // The chip's view tag holds the tag id, which removeTagView and deselectTag read back.
        itemView.setTag(tag.getTagId());

        return itemView;
    }

    /**
     * 按已选择的标签重建标签视图
     */
    public final void refreshTagViews(){
        // Chips are rebuilt in the order the ids appear in selectedIds.
        tagFlowLayout.removeAllViews();

        List<Tag> selTags= getSelectedTags();
        for(Tag tag : selTags){
        	tagFlowLayout.addView(createTagView(tag));
        }
    }

	public final void showAddDialog(){
		TagEditFragment addFragment = TagEditFragment.newInstance(0, "0");
		addFragment.setListener(this);
		addFragment.show(getFragmentManager(), "addFragment");
	}

	 
	public final void removeTagView(View tagView){
		this.tagFlowLayout.removeView(tagView);
		String id=tagView.getTag().toString();
		// Replacing ",7," with "," keeps the commas around the ids that remain, so ",3,7," becomes
		// ",3,".
		selectedIds=selectedIds.replace(toDelimited(id),",");
		selectionModel.setSelectedIds(selectedIds);
		int idx=selectionModel.indexOfTag(id);
		// The tag's row is updated only if it is currently visible; a hidden row gets its flag
		// from selectedIds on the next reload.
		if(idx>=0){
			selectionModel.getItem(idx).setSelected(false);
			folderAdapter.notifyItemChanged(idx);
		}
	}

	public final void deselectTag(Tag tag){
        int count = tagFlowLayout.getChildCount();
        for(int i=0;i<count;i++){
            View tagView = tagFlowLayout.getChildAt(i);
            if(tag.getTagId().equals(tagView.getTag().toString())){
                removeTagView(tagView);
                // The loop stops after the first match because removing a view shifts the indices
                // of the chips after it.
                break;
            }
        }
    }

	@Override
    public void onDetach() {  
		super.onDetach();
		ConfigCenter cc = new ConfigCenter();
		// Saves which folders are expanded so the next dialog opens with the same folders
		// expanded.
		cc.setTagSelectTreeStatu(selectionModel.getSelectedIdsString()); 
		listener=null;
		if (tagRecyclerView != null) {
			tagRecyclerView.setItemAnimator(null);
			tagRecyclerView.setAdapter(null);
			tagRecyclerView = null;
        }  
		folderAdapter=null; 
    } 

}
