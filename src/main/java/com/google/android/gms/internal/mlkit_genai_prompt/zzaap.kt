/*
 * Converts Prompt API requests into internal model requests, and model results back into public
 * response types. zzg is the main path: it builds tool definitions through zzb and checks with zzd
 * whether prefix caching applies. It then emits the system instruction, the text parts (with the
 * prompt prefix and an optional JSON-schema instruction from zze), downscaled images, function
 * calls and function responses, placing tools first unless they are cached. zzh builds the
 * separate list of static contents for a prefix cache, using the same eligibility checks so that
 * it agrees with what zzg leaves out. zzf and the private helpers recursively translate
 * candidates, function calls and argument values in both directions; the object keeps no state of
 * its own.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.genai.common.FunctionArgValue
import com.google.mlkit.genai.common.FunctionCall
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.Candidate
import com.google.mlkit.genai.prompt.CountTokensResponse
import com.google.mlkit.genai.prompt.FunctionCallPart
import com.google.mlkit.genai.prompt.FunctionResponsePart
import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.prompt.GenerateContentResponse
import com.google.mlkit.genai.prompt.ImagePart
import com.google.mlkit.genai.prompt.PromptPrefix
import com.google.mlkit.genai.prompt.TextPart
import kotlin.reflect.KClass

/** Maps Prompt API request and response types to and from internal model messages. */
public object zzaap {

    @JvmStatic
    public fun zzb(request: GenerateContentRequest): List<zzjz> {
        // Tools come only from request.dynamicTools, and parameters and responseSchema are
        // converted through zzzl.zza only when they are non-null.
        val protoTools = mutableListOf<zzjz>()
        val dynamicTools = request.dynamicTools
        if (!dynamicTools.isNullOrEmpty()) {
            protoTools.addAll(dynamicTools.map { tool ->
                zzjz.zze().apply {
                    zza(tool.name)
                    zzb(tool.description)
                    tool.parameters?.let { params ->
                        zzc(zzzl.zza(params))
                    }
                    tool.responseSchema?.let { resp ->
                        zzd(zzzl.zza(resp))
                    }
                }.zze()
            })
        }

        // The result is sorted with the zzaal comparator, so its order can differ from the
        // request's. Because zzg and zzh both call this method, cached and uncached tool contents
        // come out in the same order.
        return protoTools.sortedWith(zzaal())
    }

    @JvmStatic
    public fun zzc(outputClass: KClass<*>): zzip {
        val lookupTable = zzaad.zza
        return lookupTable.zza(outputClass).zzm()
    }

    @JvmStatic
    public fun zze(promptText: String, llmResponseSchema: zzip): String {
        // An empty serialized schema returns the prompt unchanged; otherwise the instruction block
        // is appended, so "Hi" with schema S becomes "Hi\nContext:\n...\nS\n".
        val schema = llmResponseSchema.zzv().toString()
        if (schema.isEmpty()) return promptText
        return promptText +
            "\nContext:\nDo NOT generate unsafe content.\n" +
            "If contents are safe, you MUST output ONLY in the following JSON schema without any spaces or newlines:\n" +
            "$schema\n"
    }

    @JvmStatic
    public fun zzf(llmResult: zziq): GenerateContentResponse {
        // Candidates are sorted with zzaao, then deduplicated on the pair of text and
        // function-call list, so only the first of several equal candidates in sorted order
        // survives.
        val candidates: List<Candidate> =
            llmResult.zza().sortedWith(zzaao()).distinctBy { it.zza() to it.zze() }.map { candidate: zzij
                ->
                val functionCalls = candidate.zze().map { zzn(it) }
                // Text is kept when it is non-empty or when there are no function calls. An
                // empty-text candidate with one call therefore gets null text, while an empty-text
                // candidate with no calls keeps "".
                val text = candidate.zza().let {
                    if (it.isNotEmpty() || functionCalls.isEmpty()) it else null
                }
                Candidate.zzb(text, functionCalls, zzi(candidate.zzc()))
            }
        // Prompt feedback carries only text and the mapped role value; a null list from zzd()
        // becomes an empty list.
        val promptFeedback = llmResult.zzd()?.map { candidate: zzij ->
            val text = candidate.zza()
            Candidate.zza(text, zzi(candidate.zzc()))
        } ?: emptyList()
        return GenerateContentResponse.zzb(candidates, promptFeedback)
    }

    /**
     * Converts a [zzacq] into a [zzim] request.
     */
    @JvmStatic
    public fun zzg(
        requestWrapper: zzacq,
        streamCallback: StreamingCallback?,
        promptCache: zzii?,
    ): zzim {
        val request: GenerateContentRequest = requestWrapper.zza()
        val contents = mutableListOf<zzif>()
        val promptPrefix = request.promptPrefix
        val basePrompt = promptPrefix?.textString.orEmpty()
        // Tools are built once here and reused both for the cache check and for the tools entry
        // placed in front of the contents.
        val protoTools = zzb(request)

        val sysText = request.systemInstruction?.textString ?: ""
        // An image anywhere in the contents turns prefix caching off, which matches zzh refusing
        // to build a cache for image requests.
        val hasImage = request.contents.any { c -> c.parts.any { it is ImagePart } }
        val hasSystemInstruction = sysText.isNotEmpty()

        // Check if we should use cached content for any of the components.
        val isPrefixCachingSupported =
            promptCache != null &&
                request.cachedContextName == null &&
                !hasImage &&
                !request.enableThinking &&
                promptPrefix != null &&
                zzd(
                    promptPrefix,
                    hasTools = protoTools.isNotEmpty(),
                    hasSystemInstruction = hasSystemInstruction,
                )

        // A component is taken from the cache only if the whole prefix check passed, the prefix
        // opts into that component, and the component is present. For example, with no tools,
        // useCachedTools stays false even when shouldCacheTools() is true.
        val useCachedSystemInstruction =
            isPrefixCachingSupported &&
                promptPrefix?.shouldCacheSystemInstruction() == true &&
                hasSystemInstruction
        val useCachedTools =
            isPrefixCachingSupported &&
                promptPrefix?.shouldCacheTools() == true &&
                protoTools.isNotEmpty()

        // A schema exists only when requestWrapper.zzb() returns a class; it is resolved through
        // zzc and later both set on the builder and, if zzc() allows, written into the prompt.
        val generationSchema: zzip? = requestWrapper.zzb()?.let { zzc(it) }

        // Add system instruction as a separate member only if it's not being cached.
        if (hasSystemInstruction && !useCachedSystemInstruction) {
            // When the system instruction is cached it is left out here, so it is never sent
            // twice.
            contents.add(zzif.zzm(2, sysText))
        }

        val inputParts = request.contents.flatMap { it.parts }
        // lastTextPart is later compared by identity (===), so the schema attaches to exactly that
        // part object even if another part has equal text.
        val hasTextParts = inputParts.any { it is TextPart }
        // Find the last text part to attach the schema to.
        val lastTextPart = inputParts.lastOrNull { it is TextPart }
        // Only append base prompt if no text parts exist in content and no cache is used.
        if (!hasTextParts && basePrompt.isNotEmpty() && promptCache == null) {
            // Whenever a cache object is passed, the prefix text is never sent in the contents,
            // not here and not at the first text part, even if caching turned out to be
            // unsupported.
            contents.add(zzif.zzm(0, basePrompt))
        }

        // This flag makes sure the base prompt is prepended at most once, to the first text part
        // across all contents.
        var isFirstTextPart = true
        // Add content parts.
        for (content in request.contents) {
            for (part in content.parts) {
                when (part) {
                    is TextPart -> {
                        var textToAdd =
                            if (isFirstTextPart && promptCache == null) {
                                // Prepend base prompt if it's the first text part.
                                val combined = basePrompt + part.textString
                                isFirstTextPart = false
                                combined
                            } else {
                                part.textString
                            }

                        if (
                            part === lastTextPart && generationSchema != null && requestWrapper.zzc()
                        ) {
                            // The schema block is appended after any prefix is prepended, so when
                            // the first text part is also the last, the result is prefix, then
                            // text, then schema block.
                            textToAdd = zze(textToAdd, generationSchema)
                        }

                        contents.add(zzif.zzm(content.role, textToAdd))
                    }

                    is ImagePart -> {
                        // Working on a copy means the caller's bitmap is never scaled or recycled
                        // here; a null config falls back to ARGB_8888.
                        var bitmap =
                            part.bitmap.copy(part.bitmap.config ?: Bitmap.Config.ARGB_8888, false)
                        val role = content.role

                        // Downscale so that the shorter side is at most 768 pixels.
                        val maxWidthOrHeight = 768
                        val width = bitmap.width
                        val height = bitmap.height
                        // Example: 1536x1024 gives a ratio of 768/1024 = 0.75 and a result of
                        // 1152x768, while 500x2000 gives a ratio of 1.536 and is left unscaled.
                        val infRatio = maxWidthOrHeight / minOf(width, height).toFloat()
                        if (infRatio < 1.0f) {
                            val scaledWidth = (width * infRatio).toInt()
                            val scaledHeight = (height * infRatio).toInt()
                            val newBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false)
                            // createScaledBitmap can return the same instance, so the intermediate
                            // copy is recycled only when a different bitmap came back.
                            if (newBitmap !== bitmap) {
                                bitmap.recycle()
                            }
                            bitmap = newBitmap
                        }

                        contents.add(zzif.zzl(role, bitmap))
                    }

                    is FunctionCallPart -> {
                        contents.add(
                            zzif.zzn(
                                content.role,
                                zzl(part.functionCall),
                            )
                        )
                    }
                    is FunctionResponsePart -> {
                        // Response values are arbitrary objects, so they go through the lenient
                        // converter zzk rather than zzj.
                        contents.add(
                            zzif.zzo(
                                content.role,
                                zzo(part),
                            )
                        )
                    }
                }
            }
        }

        // If there were no text parts, but a schema exists, create a new prompt with the
        // schema.
        if (lastTextPart == null && generationSchema != null && requestWrapper.zzc()) {
            // Passing "" to zze yields a prompt that is just the schema block, starting with a
            // newline.
            val schemaPrompt = zze("", generationSchema)
            contents.add(zzif.zzm(0, schemaPrompt))
        }

        // The callback is wrapped in zzaag only when one was supplied; otherwise no streaming
        // callback is set on the builder.
        val streamCb = streamCallback?.let { zzaag(it) }

        // Tools go first, unless they are served from the prefix cache.
        val finalContents: List<zzif> =
            if (protoTools.isNotEmpty()) {
                val toolsContent =
                    zzif.zzp(
                        2,
                        zzke.zzb(protoTools),
                    )
                // The tools entry goes in front of all other contents; when it is served from the
                // cache it is dropped, because the cache already holds it.
                if (!useCachedTools) {
                    listOf(toolsContent) + contents
                } else {
                    contents.toList()
                }
            } else {
                contents.toList()
            }

        // The schema and cache are set only when present, leaving the builder defaults otherwise,
        // and several fields get fixed values no matter what the request says.
        return zzim.zzy().apply {
                if (generationSchema != null) {
                    zzr(generationSchema)
                }

                zza(finalContents)
                zzb(request.temperature)
                zzc(request.topK)
                zze(emptyList())
                zzf(1)
                zzg(request.maxOutputTokens)
                zzh(request.candidateCount)
                zzk(2)
                zzl(2)

                zzn(request.seed)

                zzs(request.enableThinking)

                if (streamCb != null) {
                    zzi(streamCb)
                }

                if (promptCache != null) {
                    zzq(promptCache)
                }
            }
            .zzu()
    }

    /**
     * Builds the contents to cache for a prefix cache creation.
     *
     * Static components are added in the order: tools → system instruction → prompt.
     */
    @JvmStatic
    public fun zzh(request: GenerateContentRequest): List<zzif> {
        // Every early return gives an empty list, meaning there are no contents to cache for this
        // request.
        val promptPrefix = request.promptPrefix ?: return emptyList()

        if (request.cachedContextName != null) {
            return emptyList()
        }

        if (request.enableThinking) {
            Log.w(
                "GenerativeModelUtils",
                "Prefix caching skipped: Thinking mode is not supported with prefix caching.",
            )
            return emptyList()
        }

        // forEach is inline, so the return inside the lambda leaves zzh itself, stopping at the
        // first image found.
        request.contents.forEach { content ->
            content.parts.forEach { part ->
                if (part is ImagePart) {
                    Log.w(
                        "GenerativeModelUtils",
                        "Prefix caching skipped: Image input is not supported with prefix caching.",
                    )
                    return emptyList()
                }
            }
        }

        // Tools and the system-instruction presence are computed the same way zzg computes them,
        // so both methods reach the same zzd verdict.
        val protoTools = zzb(request)
        val hasSystemInstruction = !request.systemInstruction?.textString.isNullOrEmpty()

        // Validate using the same contiguous prefix logic as zzg().
        if (!zzd(promptPrefix, protoTools.isNotEmpty(), hasSystemInstruction)) {
            Log.w(
                "GenerativeModelUtils",
                "Prefix caching skipped: PromptPrefix must configure " +
                    "all present static components (cacheTools and/or " +
                    "cacheSystemInstruction) for a contiguous prefix starting " +
                    "from token 0.",
            )
            return emptyList()
        }

        val contents = mutableListOf<zzif>()

        // Tools are added first.
        if (promptPrefix.shouldCacheTools() && protoTools.isNotEmpty()) {
            contents.add(
                zzif.zzp(
                    2,
                    zzke.zzb(protoTools),
                )
            )
        }

        if (promptPrefix.shouldCacheSystemInstruction()) {
            val systemText = request.systemInstruction?.textString.orEmpty()
            if (systemText.isNotEmpty()) {
                contents.add(
                    zzif.zzm(2, systemText),
                )
            }
        }

        // The prefix text is cached with role value 0, the same value zzg uses when it sends the
        // base prompt inline.
        if (promptPrefix.textString.isNotEmpty()) {
            contents.add(
                zzif.zzm(0, promptPrefix.textString),
            )
        }

        return contents
    }

    /**
     * The mapping is recursive and covers every FunctionArgValue subtype, keeping list order and
     * map keys unchanged.
     */
    private fun zzj(value: FunctionArgValue): zzjv =
        when (value) {
            is FunctionArgValue.StringValue -> zzjv.zzi(value.value)
            is FunctionArgValue.BoolValue -> zzjv.zzj(value.value)
            is FunctionArgValue.IntValue -> zzjv.zzk(value.value)
            is FunctionArgValue.DoubleValue -> zzjv.zzl(value.value)
            is FunctionArgValue.LongValue -> zzjv.zzn(value.value)
            is FunctionArgValue.ListValue ->
                zzjv.zzm(value.values.map { zzj(it) })
            is FunctionArgValue.MapValue ->
                zzjv.zzo(value.map.mapValues { zzj(it.value) })
        }

    /**
     * Float is widened to Double, map keys are turned into strings (1 becomes "1"), and null or
     * unmatched types become strings, with null giving "".
     */
    private fun zzk(value: Any?): zzjv =
        when (value) {
            is String -> zzjv.zzi(value)
            is Boolean -> zzjv.zzj(value)
            is Int -> zzjv.zzk(value)
            is Double -> zzjv.zzl(value)
            is Long -> zzjv.zzn(value)
            is Float -> zzjv.zzl(value.toDouble())
            is List<*> -> zzjv.zzm(value.map { zzk(it) })
            is Map<*, *> ->
                zzjv.zzo(value.entries.associate { (k, v) -> k.toString() to zzk(v) })
            else -> zzjv.zzi(value?.toString() ?: "")
        }

    private fun zzl(call: FunctionCall): zzjx {
        val arguments = call.arguments.mapValues { zzj(it.value) }

        return zzjx.zzd().apply {
                zza(call.name)
                zzb(call.id)
                zzc(arguments)
            }
            .zzd()
    }

    /**
     * The matched value is zzb() minus one. A zzb() of 4 matches 3 and yields DoubleValue, and any
     * result outside 0–5 falls through to MapValue.
     */
    private fun zzm(value: zzjv): FunctionArgValue =
        when (value.zzb() - 1) {
            0 -> FunctionArgValue.StringValue(value.zzh())
            1 -> FunctionArgValue.BoolValue(value.zza())
            2 -> FunctionArgValue.IntValue(value.zzd())
            3 -> FunctionArgValue.DoubleValue(value.zzc())
            4 ->
                FunctionArgValue.ListValue(value.zze().map { zzm(it) })
            5 -> FunctionArgValue.LongValue(value.zzf())
            else ->
                FunctionArgValue.MapValue(value.zzg().mapValues { zzm(it.value) })
        }

    /**
     * This is the reverse of zzl: name, converted arguments and id are read back from the message.
     */
    private fun zzn(call: zzjx): FunctionCall {
        val arguments = call.zzc().mapValues { zzm(it.value) }
        return FunctionCall(call.zza(), arguments, call.zzb())
    }

    private fun zzo(part: FunctionResponsePart): zzkb {
        val response = part.response.mapValues { zzk(it.value) }
        return zzkb.zzd().apply {
                zza(part.name)
                zzb(part.id)
                zzc(response)
            }
            .zzd()
    }

    /**
     * The count is taken directly from tokenInfo.zza() with no further conversion.
     */
    public fun zza(tokenInfo: zzen): CountTokensResponse =
        CountTokensResponse(tokenInfo.zza())

    /**
     * Checks if prefix caching coverage matches present components.
     *
     * Returns true if the [promptPrefix] includes all components that are present in the request.
     */
    @JvmStatic
    public fun zzd(
        promptPrefix: PromptPrefix,
        hasTools: Boolean,
        hasSystemInstruction: Boolean,
    ): Boolean =
        !(
            (hasTools && !promptPrefix.shouldCacheTools()) ||
                (hasSystemInstruction && !promptPrefix.shouldCacheSystemInstruction())
            )

    /**
     * Role values 0 and 1 pass through unchanged, and every other value, including negative ones,
     * maps to -100.
     */
    private fun zzi(role: Int): Int =
        when (role) {
            0 -> 0
            1 -> 1
            else -> -100
        }
}
