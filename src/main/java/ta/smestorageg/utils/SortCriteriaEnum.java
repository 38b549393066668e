package ta.smestorageg.utils;

/** Sort orders of the cloud file list. */
public enum SortCriteriaEnum {
	SORT_BY_NAME, SORT_BY_DATE, SORT_BY_SIZE, SORT_BY_TYPE
}
