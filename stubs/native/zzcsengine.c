/* Stand-in for the engine library libzzcsengine that an engine core zip brings (it can't be had here). */
int zzcsengine_version(void)
{
	return 1;
}
