/*
 * Serializable configuration model for a data grid. It records which manager and entity back the
 * grid, how records are identified, the table layout, order and filter entries, and a tree of
 * field definitions with their controls, validations and links to other entities. Grid and its
 * nested types are plain mutable beans: setters store the given references and getters return
 * them, so any list handed out is the live one. Constructors pre-fill collections and flags, so a
 * new object has empty lists and default booleans instead of nulls. Each toString includes its
 * children, so printing a Grid prints its whole field tree.
 */
package com.github.alsazo.object;

import com.github.alsazo.type.GridAlignType;
import com.github.alsazo.type.GridControlType;
import com.github.alsazo.type.GridValidationType;
import com.github.alsazo.type.IdType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Every nested class implements Serializable as well, because Java serialization requires it of
 * every object reachable from a Grid.
 */
public class Grid implements Serializable {

	private String name;
    private String title;
	private String manager;
    private String entity;
    /**
     * How record ids are formed. idFields names the properties that make up the id.
     */
    private IdType idType;
    private Set<String> idFields;
    private Table table;
    /**
     * Plain string entries for sorting and filtering, kept in list order.
     */
    private List<String> order;
    private List<String> filter;
    /**
     * Top-level field definitions. Each Field may hold its own child list, so fields form a tree.
     */
    private List<Field> field;

	/**
	 * Starts with an empty Table and empty lists, so callers can append without null checks.
	 * idFields stays null until it is set.
	 */
	public Grid() {
		this.table = new Table();
		this.order = new ArrayList<>();
		this.filter = new ArrayList<>();
		this.field = new ArrayList<>();
	}
	
    public void setName(final String name) {
        this.name = name;
    }
    
    public void setTitle(final String title) {
        this.title = title;
    }
    
	public void setManager(final String manager) {
		this.manager = manager;
	}

	public void setEntity(final String entity) {
		this.entity = entity;
	}

	public void setIdType(final IdType idType) {
		this.idType = idType;
	}

	public void setIdFields(final Set<String> idFields) {
		this.idFields = idFields;
	}

	/**
	 * No setter copies its argument, and passing null replaces the default created by the
	 * constructor.
	 */
	public void setTable(final Table table) {
		this.table = table;
	}

	public void setOrder(final List<String> order) {
		this.order = order;
	}

	public void setFilter(final List<String> filter) {
		this.filter = filter;
	}

	public void setField(final List<Field> field) {
		this.field = field;
	}

	public String getName() {
        return name;
    }
	
	public String getTitle() {
        return title;
    }
	public String getManager() {
		return manager;
	}

	public String getEntity() {
		return entity;
	}

	public IdType getIdType() {
		return idType;
	}

	public Set<String> getIdFields() {
		return idFields;
	}

	public Table getTable() {
		return table;
	}

	public List<String> getOrder() {
		return order;
	}

	public List<String> getFilter() {
		return filter;
	}

	/**
	 * Returns the live list, so adding to it changes this grid.
	 */
	public List<Field> getField() {
		return field;
	}

	@Override
	public String toString() {
		// Nested values print through their own toString, so the output includes every table
		// column and every field subtree.
		return "Grid(name=" + this.getName() + ", title=" + this.getTitle() + ", manager=" + this.getManager() + ", entity=" + this.getEntity() + 
				", idType=" + this.getIdType() + ", idFields=" + this.getIdFields() + ", table=" + this.getTable() + ", order=" + this.getOrder() + 
		", filter=" + this.getFilter() + ", field=" + this.getField() + ")";
	}

    /**
     * Validation rule for a field. The length limits are primitive ints that read as 0 when never
     * set, so an unset limit cannot be told apart from an explicit 0. The value bounds are strings
     * and stay null when unset.
     */
    public static class Validation implements Serializable {
    	
    	private GridValidationType type;
    	private String format;
    	private int minLength;
    	private int maxLength;
    	private int rangeLength;
    	private String minValue;
    	private String maxValue;
    	private String rangeValue;
    	
		public void setType(final GridValidationType type) {
			this.type = type;
		}
		public void setFormat(final String format) {
			this.format = format;
		}
		public void setMinLength(final int minLength) {
			this.minLength = minLength;
		}
		public void setMaxLength(final int maxLength) {
			this.maxLength = maxLength;
		}
		public void setRangeLength(final int rangeLength) {
			this.rangeLength = rangeLength;
		}
		public void setMinValue(final String minValue) {
			this.minValue = minValue;
		}
		public void setMaxValue(final String maxValue) {
			this.maxValue = maxValue;
		}
		public void setRangeValue(final String rangeValue) {
			this.rangeValue = rangeValue;
		}
		public GridValidationType getType() {
			return type;
		}
		public String getFormat() {
			return format;
		}
		public int getMinLength() {
			return minLength;
		}
		public int getMaxLength() {
			return maxLength;
		}
		public int getRangeLength() {
			return rangeLength;
		}
		public String getMinValue() {
			return minValue;
		}
		public String getMaxValue() {
			return maxValue;
		}
		public String getRangeValue() {
			return rangeValue;
		}
		
		@Override
		public String toString() {
			return "Grid.Validation("
				+ "type=" + this.getType() + ""
				+ ", format=" + this.getFormat() + ""
				+ ", minLength=" + this.getMinLength() + ""
				+ ", maxLength=" + this.getMaxLength() + ""
				+ ", rangeLength=" + this.getRangeLength() + ""
				+ ", minValue=" + this.getMinValue() + ""
				+ ", maxValue=" + this.getMaxValue() + ""
				+ ", rangeValue=" + this.getRangeValue() + ""
			+ ")";
		}
		
    }
	
	/**
	 * Describes a control: its type, display format, an optional length that is null when unset,
	 * and key/value options.
	 */
	public static class GridComponent implements Serializable {

		private GridControlType type;
		private String format;
		private Integer length;
		private List<KeyValue<String, String>> options;
		
		public void setType(final GridControlType type) {
			this.type = type;
		}
		
		public void setFormat(final String format) {
			this.format = format;
		}
		
		public void setLength(final Integer length) {
			this.length = length;
		}
		
		public void setOptions(final List<KeyValue<String, String>> options) {
			this.options = options;
		}

		public GridControlType getType() {
			return type;
		}

		public String getFormat() {
			return format;
		}

		public Integer getLength() {
			return length;
		}

		public List<KeyValue<String, String>> getOptions() {
			return options;
		}
		
		@Override
        public String toString() {
            return "Grid.GridComponent(" 
        			+ "type=" + this.getType() + ""
        			+ ", format=" + this.getFormat()
        			+ ", length=" + this.getLength()
        			+ ", options=" + this.getOptions()
        		+ ")";
        }
		
	}
	
	/**
	 * Administrative settings for a field: a pattern string and an AdminRequest, both null until
	 * set.
	 */
	public static class Admin implements Serializable {
		
		private String pattern;
		private AdminRequest request;
		
		public void setPattern(final String pattern) {
			this.pattern = pattern;
		}

		public void setRequest(final AdminRequest request) {
			this.request = request;
		}

		public String getPattern() {
			return pattern;
		}

		public AdminRequest getRequest() {
			return request;
		}

		@Override
		public String toString() {
			return "Grid.Admin("			
					+ "pattern=" + this.getPattern()
					+ ", request=" + this.getRequest()
					+ ")";
		}
		
	}

	/**
	 * Definition of one grid field. Its own field list lets fields nest, and entity points it at
	 * another manager and entity pair.
	 */
	public static class Field implements Serializable {

		private String name;
		private String label;
		private GridControlType type;
		private String metadata;
		private GridAlignType align;
		private Boolean editable;
		private Boolean insertable;
		private Boolean visible;
		private String defaultValue;
		private List<KeyValue<String, String>> options;
		private Admin admin;
		private Entity entity;
		/**
		 * Child fields. This list is null unless set, so code that walks the tree must test it
		 * before iterating.
		 */
		private List<Field> field;
		/**
		 * Validation rules for this field, null until set.
		 */
		private List<Validation> validations;

		/**
		 * Defaults to an empty name, with editable, insertable and visible all TRUE; every other
		 * reference stays null. The flags are Boolean wrappers, so a caller can still set them to
		 * null.
		 */
		public Field() {
			this.name = "";
			this.editable = Boolean.TRUE;
			this.insertable = Boolean.TRUE;
			this.visible = Boolean.TRUE;
		}

		public void setName(final String name) {
			this.name = name;
		}

		public void setLabel(final String label) {
			this.label = label;
		}
		
		public void setType(final GridControlType type) {
			this.type = type;
		}

		public void setMetadata(final String metadata) {
			this.metadata = metadata;
		}

		public void setAlign(final GridAlignType align) {
			this.align = align;
		}

		public void setEditable(final Boolean editable) {
			this.editable = editable;
		}

		public void setInsertable(final Boolean insertable) {
			this.insertable = insertable;
		}

		public void setVisible(final Boolean visible) {
			this.visible = visible;
		}
		
		public void setDefaultValue(final String defaultValue) {
			this.defaultValue = defaultValue;
		}

		public void setOptions(final List<KeyValue<String, String>> options) {
			this.options = options;
		}

		public void setAdmin(final Admin admin) {
			this.admin = admin;
		}

		public void setEntity(final Entity entity) {
			this.entity = entity;
		}

		public void setField(final List<Field> field) {
			this.field = field;
		}

		public void setValidations(final List<Validation> validations) {
			this.validations = validations;
		}

		public String getName() {
			return name;
		}

		public String getLabel() {
			return label;
		}

		public GridControlType getType() {
			return type;
		}
		
		public String getMetadata() {
			return metadata;
		}

		public GridAlignType getAlign() {
			return align;
		}

		public Boolean getEditable() {
			return editable;
		}

		public Boolean getInsertable() {
			return insertable;
		}

		public Boolean getVisible() {
			return visible;
		}
		
		public String getDefaultValue() {
			return defaultValue;
		}

		public List<KeyValue<String, String>> getOptions() {
			return options;
		}

		public Admin getAdmin() {
			return admin;
		}

		public Entity getEntity() {
			return entity;
		}

		public List<Field> getField() {
			return field;
		}
		
		public List<Validation> getValidations() {
			return validations;
		}

		@Override
        public String toString() {
            return "Grid.Field(" 
            		+ "name=" + this.getName() + ""
            		+ ", label=" + this.getLabel() + ""
            		+ ", type=" + this.getType() + ""
            		+ ", metadata=" + this.getMetadata()
            		+ ", align=" + this.getAlign() + ""
            		+ ", editable=" + this.getEditable() + ""
            		+ ", insertable=" + this.getInsertable() + ""
            		+ ", visible=" + this.getVisible() + ""
            		+ ", defaultValue=" + this.getDefaultValue() + ""
            		+ ", options=" + this.getOptions() + ""
            		+ ", admin=" + this.getAdmin()
            		+ ", entity=" + this.getEntity()
            		+ ", field=" + this.getField()
            		+ ", validations=" + this.getValidations()
            	+ ")";
        }
		
	}

	/**
	 * Describes the entity a Field refers to, using the same manager, entity, idType and idFields
	 * shape as Grid itself.
	 */
	public static class Entity implements Serializable {

		private String manager;
		private String entity;
		private IdType idType;
		private Set<String> idFields;

		public void setManager(final String manager) {
			this.manager = manager;
		}

		public void setEntity(final String entity) {
			this.entity = entity;
		}

		public void setIdType(final IdType idType) {
			this.idType = idType;
		}

		public void setIdFields(final Set<String> idFields) {
			this.idFields = idFields;
		}

		public String getManager() {
			return manager;
		}

		public String getEntity() {
			return entity;
		}

		public IdType getIdType() {
			return idType;
		}

		public Set<String> getIdFields() {
			return idFields;
		}

		@Override
        public String toString() {
            return "Grid.Entity(" + "manager=" + this.getManager() + ", entity=" + this.getEntity() + ", idType=" + this.getIdType() + ", idFields=" + this.getIdFields() + ")";
        }

	}

	/**
	 * Table layout: a list of columns plus the multiselect and footer switches.
	 */
	public static class Table implements Serializable {

		private List<Column> columns;
		private Boolean multiselect;
		private Boolean footer;

		/**
		 * Defaults to no columns, with multiselect and footer both FALSE.
		 */
		public Table() {
			this.columns = new ArrayList<>();
			this.multiselect = Boolean.FALSE;
			this.footer = Boolean.FALSE;
		}

		public void setColumns(final List<Column> columns) {
			this.columns = columns;
		}

		public void setMultiselect(final Boolean multiselect) {
			this.multiselect = multiselect;
		}

		public void setFooter(final Boolean footer) {
			this.footer = footer;
		}

		public List<Column> getColumns() {
			return columns;
		}

		public Boolean getMultiselect() {
			return multiselect;
		}

		public Boolean getFooter() {
			return footer;
		}

		@Override
        public String toString() {
            return "Grid.Table(" + "columns=" + this.getColumns() + ", multiselect=" + this.getMultiselect() + ", footer=" + this.getFooter() + ")";
        }

		/**
		 * Alignment for one column, given separately for its title and its cells; both are null
		 * until set.
		 */
		public static class Align implements Serializable {

			private GridAlignType title;
			private GridAlignType cell;

			public void setTitle(final GridAlignType title) {
				this.title = title;
			}

			public void setCell(final GridAlignType cell) {
				this.cell = cell;
			}

			public GridAlignType getTitle() {
				return title;
			}

			public GridAlignType getCell() {
				return cell;
			}

			@Override
            public String toString() {
                return "Grid.Table.Align(" + "title=" + this.getTitle() + ", cell=" + this.getCell() + ")";
            }

		}

		/**
		 * Binds a table column to a field by name.
		 */
		public static class Column implements Serializable {

			/**
			 * Holds a field name as a string, not a reference to a Field object.
			 */
			private String field;
			private Align align;

			/**
			 * Starts with an Align whose title and cell are both null, so getAlign returns null
			 * only if it is later set to null.
			 */
			public Column() {
				this.align = new Align();
			}

			public void setField(final String field) {
				this.field = field;
			}

			public void setAlign(final Align align) {
				this.align = align;
			}

			public String getField() {
				return field;
			}

			public Align getAlign() {
				return align;
			}

			@Override
            public String toString() {
                return "Grid.Table.Column(" + "field=" + this.getField() + ", align=" + this.getAlign() + ")";
            }

		}

	}

}
