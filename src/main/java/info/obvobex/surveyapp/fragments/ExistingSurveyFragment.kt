package info.obvobex.surveyapp.fragments

/**
 * Null gives an empty list. Parts that are not plain longs are skipped, e.g. "1, 2,x,3" gives [1,
 * 3].
 */
internal fun String?.toIdList(): List<Long>{
    if(this == null) return emptyList()
    val res = mutableListOf<Long>()
    for(s in this.split(",")){
        s.toLongOrNull()?.let {
            res.add(it)
        }
    }
    return res
}
