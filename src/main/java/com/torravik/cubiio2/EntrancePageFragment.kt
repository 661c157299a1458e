/*
 * Runs the entrance screen: a grid of saved projects, a grid of the selected project's tasks, and
 * overlays for settings, tutorials, club account actions and per-item menus. onCreateView builds
 * both grids from the maps already held in UiViewModel. onStart wires the click handlers, binds
 * the background service and starts observing the project, task and icon LiveData; onStop unbinds
 * and removes those observers, so the two must stay paired. Grid clicks arrive in
 * recyclerviewClick, which stores the chosen project or task UUID in UiViewModel, and the rename,
 * copy, delete and navigation handlers read those UUIDs back later. Storage changes go through
 * SaveLoadHelper, and updateProjects or updateTasks then reload the lists on a background
 * dispatcher.
 */
package com.torravik.cubiio2

import android.content.ComponentName
import android.content.Context
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torravik.cubiio2.helper.ClubHelper
import com.torravik.cubiio2.helper.SaveLoadHelper
import com.torravik.cubiio2.helper.SharedPrefHelper
import com.torravik.cubiio2.recyclerViewAdaptors.ProjectAndTaskRecyclerviewAdaptor
import com.torravik.cubiio2.viewModels.MsgViewModel
import com.torravik.cubiio2.viewModels.UiViewModel

import kotlin.coroutines.CoroutineContext
import kotlin.math.floor
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Implements the adapter's OnClickListener, so both grids report item clicks to recyclerviewClick
 * with a type tag, an item id and which part of the cell was hit.
 */
class EntrancePageFragment : RootFragment(), CoroutineScope,
    ProjectAndTaskRecyclerviewAdaptor.OnClickListener {
    private var projectRecyclerview : RecyclerView? = null
    private var taskRecyclerview : RecyclerView? = null
    private lateinit var projectViewManager: GridLayoutManager
    /**
     * Created in onCreateView. onStart's observers and onStop's clear both assume it is already
     * initialised, so neither may run before the view exists.
     */
    internal lateinit var projectViewAdapter: ProjectAndTaskRecyclerviewAdaptor
    private lateinit var taskViewManager: GridLayoutManager
    internal lateinit var taskViewAdapter: ProjectAndTaskRecyclerviewAdaptor
    /**
     * Both view models are scoped to the activity, so selections such as currentProjectUUID
     * persist while other fragments of the same activity are shown and when the user returns here.
     */
    internal val msgModel : MsgViewModel by activityViewModels()
    internal val uiViewModel : UiViewModel by activityViewModels()
    /**
     * Cell width and side padding in dp. Only the span count calculation in onCreateView uses
     * them.
     */
    private val itemWidth = 120f
    private val layoutPadding = 55f
    /**
     * The task grid uses a fixed column count, whatever the screen width.
     */
    private val taskColumnNum = 4
    /**
     * Stays null until onServiceConnected runs after the bind in onStart.
     */
    private var cubiio2Service: Cubiio2Service? = null
    /**
     * lateinit, so reading either helper before onCreateView assigns it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var clubHelper : ClubHelper
    internal lateinit var sharedPrefHelper : SharedPrefHelper
    internal val iconWidth = 800
    internal val iconHeight = 600

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // getMetrics below fills this with the display's pixel width. The density is then read
        // separately from the resources.
        val displayMetrics = DisplayMetrics()
        clubHelper = ClubHelper(requireContext())
        sharedPrefHelper = SharedPrefHelper(requireContext())
        val windowManager = requireActivity().windowManager
        val display = windowManager.defaultDisplay
        display.getMetrics(displayMetrics)
        val density = requireContext().resources.displayMetrics.density
        // The width in dp, since pixels are divided by density.
        val displayWidthDp = displayMetrics.widthPixels/density
        // Columns that fit after padding on both sides, for example a 411 dp width gives (411 -
        // 110) / 120 = 2.51, floored to 2. A width of 230 dp or more yields at least one column.
        val spanCount = floor((displayWidthDp - layoutPadding*2)/itemWidth).roundToInt()
        projectViewManager = GridLayoutManager(activity, spanCount)
        val projectList: MutableList<Array<String>> = mutableListOf()
        // The !! needs projectList to hold a value before this fragment is created. These first
        // lists have no "add" entry; the observers registered in onStart rebuild them with one.
        for ((projectFolder, projectName) in uiViewModel.projectList.value!!){
            projectList.add(arrayOf(projectFolder, projectName))
        }
        // The PROJECT tag is passed back as the type argument of recyclerviewClick, which is how
        // one listener tells the two grids apart.
        projectViewAdapter = ProjectAndTaskRecyclerviewAdaptor(projectList, ProjectAndTaskRecyclerviewAdaptor.PROJECT).apply { setListener(this@EntrancePageFragment) }
        taskViewManager = GridLayoutManager(activity, taskColumnNum)
        val taskList: MutableList<Array<String>> = mutableListOf()
        for ((taskFile, taskName) in uiViewModel.taskList.value!!){
            taskList.add(arrayOf(taskFile, taskName))
        }
        taskViewAdapter = ProjectAndTaskRecyclerviewAdaptor(taskList, ProjectAndTaskRecyclerviewAdaptor.TASK).apply { setListener(this@EntrancePageFragment) }


        // attachToRoot is false because the fragment framework attaches the returned view itself.
        // Each grid gets its manager and adapter before the view is returned.
        return inflater.inflate(R.layout.fragment_entrance_page, container, false).apply {
            findViewById<RecyclerView>(R.id.recyclerviewProjects).apply {
                // Tells RecyclerView its own size does not depend on the adapter's contents, so
                // data updates do not force a relayout of the list container.
                setHasFixedSize(true)
                layoutManager = projectViewManager
                adapter = projectViewAdapter
            }.also { projectRecyclerview = it }
            findViewById<RecyclerView>(R.id.recyclerviewTasks).apply {
                setHasFixedSize(true)
                layoutManager = taskViewManager
                adapter = taskViewAdapter
            }.also { taskRecyclerview = it }

        }
    }




    override fun onStart() {
        super.onStart()
        try{
            // Shows the installed package's version name. A missing package is only logged, and
            // the label keeps its layout text.
            val pInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
            requireView().findViewById<TextView>(R.id.txtVersionName).text = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        try{
            // BIND_AUTO_CREATE starts the service if it is not running. The bind goes through the
            // activity, and onStop must unbind through the same activity with the same connection
            // object.
            val cubiio2ServiceIntent = Intent(context, Cubiio2Service::class.java)
            this.activity?.bindService(cubiio2ServiceIntent, cubiio2ServiceConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception){
            e.printStackTrace()
        }

        // onStop empties the adapters, so every start reloads the project list.
        updateProjects()
        // A null auth token counts as signed out: the club icon shows its unauthenticated state
        // and the upload entry is hidden. This state is only re-evaluated on each start.
        if(uiViewModel.authToken.value == null){
            requireView().findViewById<ImageView>(R.id.imgClub).apply { background = ContextCompat.getDrawable(requireContext(), R.drawable.club_unauth_icon) }
            requireView().findViewById<TextView>(R.id.txtUploadProject).apply { visibility = View.GONE }
        }else{
            requireView().findViewById<ImageView>(R.id.imgClub).apply { background = ContextCompat.getDrawable(requireContext(), R.drawable.club_auth_icon) }
            requireView().findViewById<TextView>(R.id.txtUploadProject).apply { visibility = View.VISIBLE }
        }

        // When signed out the club icon navigates to the club screen. When signed in it toggles
        // the club menu and, on opening it, also shows the shared popup mask.
        requireView().findViewById<ImageView>(R.id.imgClub).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (uiViewModel.authToken.value == null) {
                    findNavController().navigate(R.id.action_entrancePageFragment_to_clubFragment)
                } else {
                    if (requireView().findViewById<LinearLayout>(R.id.layoutClubMore).visibility == View.VISIBLE) {
                        requireView().findViewById<LinearLayout>(R.id.layoutClubMore).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.layoutClubMore).visibility =
                            View.VISIBLE
                        requireView().findViewById<View>(R.id.viewMaskPopup).visibility = View.VISIBLE
                    }

                }
            }
        })

        // Filters projects when the keyboard's Done action fires; only the project grid is
        // filtered, not tasks.
        requireView().findViewById<EditText>(R.id.edtxtSearchBar).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(p0: TextView, p1: Int, p2: KeyEvent?): Boolean {
                if (p1 == EditorInfo.IME_ACTION_DONE){
                    val inputText = requireView().findViewById<EditText>(R.id.edtxtSearchBar).text.toString()
                    val projectList : MutableList<Array<String>> = mutableListOf()
                    for ((projectFolder, projectName) in uiViewModel.projectList.value!!){
                        // The match ignores case and can fall anywhere in the name, so the query
                        // "al" keeps "Alpha" and "Final" but not "Beta".
                        if (projectName.contains(inputText, true)){
                            projectList.add(arrayOf(projectFolder, projectName))
                        }
                    }
                    // The "add" placeholder is appended last so that reversing puts it first. For
                    // matches [a, b] the adapter receives [add, b, a].
                    projectList.add(arrayOf("add", ""))
                    projectViewAdapter.updateData(projectList.reversed())
                    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm!!.hideSoftInputFromWindow(p0.windowToken, 0)
                    requireView().findViewById<EditText>(R.id.edtxtSearchBar).clearFocus()
                    return true
                }else{
                    // Any other editor action only clears focus. Returning false leaves the action
                    // to the default handling.
                    requireView().findViewById<EditText>(R.id.edtxtSearchBar).clearFocus()
                    return false
                }
            }
        })
        // Opening the tutorial overlay hides the settings panel, so the two are never shown
        // together by this handler.
        requireView().findViewById<ImageView>(R.id.imgTutorial).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<FrameLayout>(R.id.framelayoutSettingDetails).apply { visibility = View.GONE }
                requireView().findViewById<ConstraintLayout>(R.id.layoutTutorial).apply { visibility = View.VISIBLE }
            }
        })
        requireView().findViewById<View>(R.id.viewMaskTutorial).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutTutorial).apply { visibility = View.GONE }
            }
        })
        // Each tutorial entry closes the overlay first and then opens its video through
        // openYoutubeVideo.
        requireView().findViewById<TextView>(R.id.txtTutorialUnbox).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutTutorial).apply { visibility = View.GONE }
                openYoutubeVideo("u_RNPbgu3sA")
            }
        })
        requireView().findViewById<TextView>(R.id.txtTutorialConnect).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutTutorial).apply { visibility = View.GONE }
                openYoutubeVideo("wONc8EITY70")
            }
        })
        requireView().findViewById<TextView>(R.id.txtTutorialFirstWork).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutTutorial).apply { visibility = View.GONE }
                openYoutubeVideo("MFvjyDgWjkE")
            }
        })
        requireView().findViewById<TextView>(R.id.txtTutorialGcode).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutTutorial).apply { visibility = View.GONE }
                openYoutubeVideo("1YfvW3Pc3wc")
            }
        })
        requireView().findViewById<TextView>(R.id.txtTutorialFullVideoList).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutTutorial).apply { visibility = View.GONE }
                // The full list opens through whatever app handles a web view intent, not through
                // the video scheme used by the single entries.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://youtube.com/playlist?list=PL-2aV3S1aCrXqSPIre0NsG-A3snugg6g-")))
            }
        })
        requireView().findViewById<TextView>(R.id.txtClubEnter).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                println("txtCLubEnter clicked")
                requireView().findViewById<LinearLayout>(R.id.layoutClubMore).apply { visibility = View.GONE }
                findNavController().navigate(R.id.action_entrancePageFragment_to_clubFragment)
            }
        })
        // The logout listener receives this fragment, so it can reach the internal helpers and
        // view models.
        requireView().findViewById<TextView>(R.id.txtClubLogout).apply { setOnClickListener(LogoutClickListener(this@EntrancePageFragment)) }
        // Toggles the settings panel. On opening it also shows the shared mask, and bringToFront
        // raises the panel above its siblings in the same parent.
        requireView().findViewById<ImageView>(R.id.imgSetting).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if(requireView().findViewById<FrameLayout>(R.id.framelayoutSettingDetails).visibility == View.GONE){
                    requireView().findViewById<View>(R.id.viewMaskPopup).visibility = View.VISIBLE
                    requireView().findViewById<FrameLayout>(R.id.framelayoutSettingDetails).visibility = View.VISIBLE
                    requireView().findViewById<FrameLayout>(R.id.framelayoutSettingDetails).bringToFront()
                }else{
                    requireView().findViewById<FrameLayout>(R.id.framelayoutSettingDetails).visibility = View.GONE
                }

            }
        })

        requireView().findViewById<ImageView>(R.id.imgMachine).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                findNavController().navigate(R.id.action_entrancePageFragment_to_settingPageFragment)
            }
        })
        // The popup mask is shared by the settings panel and the club menu, so one tap on it hides
        // both and then the mask itself.
        requireView().findViewById<View>(R.id.viewMaskPopup).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<FrameLayout>(R.id.framelayoutSettingDetails).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.layoutClubMore).apply { visibility = View.GONE }
                requireView().findViewById<View>(R.id.viewMaskPopup).apply { visibility = View.GONE }
            }
        })
        // Each of these masks closes only its own overlay. Tapping outside a menu or rename dialog
        // dismisses it without saving.
        requireView().findViewById<View>(R.id.viewMaskProjectSeeMore).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutProjectSeeMore).apply { visibility = View.GONE }
            }
        })
        requireView().findViewById<View>(R.id.viewMaskRenameProject).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutRenameProject).apply { visibility = View.GONE }
            }
        })
        requireView().findViewById<View>(R.id.viewMaskTask).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutTasks).apply { visibility = View.GONE }
            }
        })
        requireView().findViewById<View>(R.id.viewMaskTaskSeeMore).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutTaskSeeMore).apply { visibility = View.GONE }
            }
        })
        requireView().findViewById<View>(R.id.viewMaskRenameTask).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutRenameTask).apply { visibility = View.GONE }
            }
        })
        // The upload listener also receives this fragment. Its entry is only visible when signed
        // in, as set earlier in onStart.
        requireView().findViewById<TextView>(R.id.txtUploadProject).setOnClickListener(UploadClickListener(this))
        requireView().findViewById<TextView>(R.id.txtRenameProject).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutRenameProject).apply { visibility = View.VISIBLE }
            }
        })
        // Stores the typed name in the view model first, then persists it under the project UUID
        // recorded by the see-more click, and reloads the project grid. Both the rename dialog and
        // the menu beneath it are closed.
        requireView().findViewById<TextView>(R.id.txtConfirmRenameProject).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                uiViewModel.currentProjectName.value = requireView().findViewById<EditText>(R.id.edtxtRenameProject).text.toString()
                SaveLoadHelper.setProjectName(requireContext(), uiViewModel.currentProjectUUID.value!!, uiViewModel.currentProjectName.value!!)
                updateProjects()
                requireView().findViewById<ConstraintLayout>(R.id.layoutRenameProject).apply { visibility = View.GONE }
                requireView().findViewById<ConstraintLayout>(R.id.layoutProjectSeeMore).apply { visibility = View.GONE }
            }
        })
        requireView().findViewById<TextView>(R.id.txtCancelProjectSeeMore).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutProjectSeeMore).apply { visibility = View.GONE } }
        })
        requireView().findViewById<TextView>(R.id.txtRenameTask).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutRenameTask).apply { visibility = View.VISIBLE }
            }
        })
        // Renaming a task needs both the project UUID and the task UUID, which were recorded by
        // the earlier project and task clicks. Only the current project's task grid is reloaded.
        requireView().findViewById<TextView>(R.id.txtConfirmRenameTask).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                uiViewModel.currentTaskName.value = requireView().findViewById<EditText>(R.id.edtxtRenameTask).text.toString()
                SaveLoadHelper.setTaskName(requireContext(), uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, uiViewModel.currentTaskName.value!!)
                updateTasks(uiViewModel.currentProjectUUID.value!!)
                requireView().findViewById<ConstraintLayout>(R.id.layoutRenameTask).apply { visibility = View.GONE }
                requireView().findViewById<ConstraintLayout>(R.id.layoutTaskSeeMore).apply { visibility = View.GONE } }
        })
        requireView().findViewById<TextView>(R.id.txtCancelTaskSeeMore).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutTaskSeeMore).apply { visibility = View.GONE } }
        })
        // Removes the stored project chosen in the see-more menu and reloads the grid. The
        // selected UUID stays in the view model afterwards.
        requireView().findViewById<TextView>(R.id.txtDeleteProject).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                SaveLoadHelper.removeProject(requireContext(), uiViewModel.currentProjectUUID.value!!)
                updateProjects()
                requireView().findViewById<ConstraintLayout>(R.id.layoutProjectSeeMore).apply { visibility = View.GONE }
            }
        })
        // Removes the task under the current project, then reloads that project's tasks.
        requireView().findViewById<TextView>(R.id.txtDeleteTask).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                SaveLoadHelper.removeTask(requireContext(), uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!)
                updateTasks(uiViewModel.currentProjectUUID.value!!)
                requireView().findViewById<ConstraintLayout>(R.id.layoutTaskSeeMore).apply { visibility = View.GONE }
            }
        })
        // Copies the selected project through SaveLoadHelper and reloads the grid so the copy
        // appears.
        requireView().findViewById<TextView>(R.id.txtCopyProject).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                SaveLoadHelper.copyProject(requireContext(), uiViewModel.currentProjectUUID.value!!)
                updateProjects()
                requireView().findViewById<ConstraintLayout>(R.id.layoutProjectSeeMore).apply { visibility = View.GONE }
            }
        })
        requireView().findViewById<TextView>(R.id.txtCopyTask).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                SaveLoadHelper.copyTask(requireContext(), uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!)
                updateTasks(uiViewModel.currentProjectUUID.value!!)
                requireView().findViewById<ConstraintLayout>(R.id.layoutTaskSeeMore).apply { visibility = View.GONE }
            }
        })

        requireView().findViewById<TextView>(R.id.txtChangeIconProject).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.type = "*/*"
                activity?.startActivityForResult(intent, MainActivity.REQUEST_IMAGE_OPEN_DOCUMENT_ENTRANCEPAGE)
            }
        })

        // Rebuilds the project grid whenever the map changes, with "add" first and the map's
        // entries in reverse order. Entries put at the end of a map built with mutableMapOf
        // therefore show right after "add". The fragment, not its view, is the lifecycle owner
        // here, which is why onStop removes these observers explicitly.
        uiViewModel.projectList.observe(this, object :Observer<Map<String, String>>{
            override fun onChanged(t: Map<String, String>) {
                val projectList : MutableList<Array<String>> = mutableListOf()
                for ((projectFolder, projectName) in t){
                    projectList.add(arrayOf(projectFolder, projectName))
                }
                projectList.add(arrayOf("add", ""))
                projectViewAdapter.updateData(projectList.reversed())
            }
        })
        // Same rebuild for tasks: each map entry is a key and a display name, with the "add"
        // placeholder placed first after reversing.
        uiViewModel.taskList.observe(this, object : Observer<Map<String, String>>{
            override fun onChanged(t: Map<String, String>) {
                val taskList : MutableList<Array<String>> = mutableListOf()
                for ((projectFolder, projectName) in t){
                    taskList.add(arrayOf(projectFolder, projectName))
                }
                taskList.add(arrayOf("add", ""))
                taskViewAdapter.updateData(taskList.reversed())
            }
        })
        // ProjectIconUriObserver gets this fragment so it can reach the adapters and helpers marked
        // internal.
        msgModel.iconFileSrc.observe(this, ProjectIconUriObserver(this))
    }

    override val coroutineContext: CoroutineContext
        get() = Job()

    /**
     * Mirrors onStart: it unbinds the service and removes the three observers, so the next onStart
     * can register them again without duplicates.
     */
    override fun onStop() {
        super.onStop()
        try{
            this.activity?.unbindService(cubiio2ServiceConnection)
        } catch (e: Exception){
            e.printStackTrace()
        }

        // Adapters are emptied on stop. onStart refills them through updateProjects and the
        // observers, which it registers anew, so this start's observers go.
        projectViewAdapter.clear()
        taskViewAdapter.clear()
        uiViewModel.projectList.removeObservers(this)
        uiViewModel.taskList.removeObservers(this)
        msgModel.iconFileSrc.removeObservers(this)
    }

    /**
     * When a bind completes, this connection checks whether the service is engraving and, if so,
     * leaves this screen for the engraving screen.
     */
    private val cubiio2ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Cast the IBinder and get the Cubiio2Service instance
            val binder = service as Cubiio2Service.LocalBinder
            // The cast assumes the service returns its LocalBinder, which only works while the
            // service runs in the same process.
            cubiio2Service = binder.getService()

            println("isEngraving:${cubiio2Service!!.isEngraving()}")
            // The bind runs on every start, so coming back to this screen during an engraving
            // sends the user to the engraving screen again.
            if (cubiio2Service!!.isEngraving()){
                findNavController().navigate(R.id.action_entrancePageFragment_to_engravingFragment)
            }
        }

        // No cleanup happens here, so cubiio2Service keeps its last reference after a disconnect.
        override fun onServiceDisconnected(name: ComponentName) {

        }
    }

    /**
     * Passes this fragment and the launched coroutine's scope to loadProjects. It runs on every
     * start and after a project is renamed, copied or deleted.
     */
    internal fun updateProjects() {
        // imp. use coroutine to avoid blocking ui.
        launch(Dispatchers.Default) {
            loadProjects(this@EntrancePageFragment, this)
        }
    }

    /**
     * Same pattern for one project's tasks. It runs when a project is opened and after a task is
     * renamed, copied or deleted.
     */
    private fun updateTasks(projectUUID: String){
        launch(Dispatchers.Default) {
            loadTasks(this@EntrancePageFragment, projectUUID, this)
        }
    }




    /**
     * Opens the video through the "vnd.youtube:" scheme. When no app handles that scheme, nothing
     * opens.
     */
    private fun openYoutubeVideo(id: String){
        val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$id"))
        try {
            startActivity(appIntent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Dispatches on the grid type and then on whether the cell body or its see-more part was
     * tapped. A body tap on the "add" placeholder creates an item; any other id selects or opens
     * it.
     */
    override fun recyclerviewClick(type: Int, id: String, clickedPart: Int) {
        if(type == ProjectAndTaskRecyclerviewAdaptor.PROJECT){
            if (clickedPart == ProjectAndTaskRecyclerviewAdaptor.BODY){
                if (id == "add") {
                    // Copies the map and assigns the copy, so LiveData gets a new value and the
                    // observer rebuilds the grid with the new project.
                    val projectList = mutableMapOf<String, String>().apply { putAll(uiViewModel.projectList.value!!) }
                    // The value createProject returns becomes the map key, and that key is the id
                    // passed back here on later clicks.
                    projectList.put(SaveLoadHelper.createProject(requireContext(), null, "New Project"), "New Project")
                    uiViewModel.projectList.value = projectList
                } else {
                    // Selecting a project records its UUID, loads its tasks in the background and
                    // shows the task overlay.
                    uiViewModel.currentProjectUUID.value = id
                    updateTasks(id)
                    requireView().findViewById<ConstraintLayout>(R.id.layoutTasks).apply { visibility = View.VISIBLE }
                }
            } else if (clickedPart == ProjectAndTaskRecyclerviewAdaptor.SEE_MORE){
                // The name is read from storage now so the rename handler already has it in the
                // view model.
                uiViewModel.currentProjectUUID.value = id
                uiViewModel.currentProjectName.value = SaveLoadHelper.getProjectName(requireContext(), id)
                requireView().findViewById<ConstraintLayout>(R.id.layoutProjectSeeMore).apply { visibility = View.VISIBLE }
            }

        } else if (type == ProjectAndTaskRecyclerviewAdaptor.TASK){
            if (clickedPart == ProjectAndTaskRecyclerviewAdaptor.BODY) {
                if (id == "add") {
                    val taskList = mutableMapOf<String, String>().apply { putAll(uiViewModel.taskList.value!!) }
                    // Needs currentProjectUUID set by an earlier project click. It throws if
                    // cubiio2Config is null.
                    taskList.put(SaveLoadHelper.createTask(requireContext(), uiViewModel.currentProjectUUID.value!!,null ,"New Task", uiViewModel.cubiio2Config.value!!.canvasSize), "New Task")
                    uiViewModel.taskList.value = taskList
                } else {
                    // Opening a task records its UUID and name for the workspace screen.
                    uiViewModel.currentTaskUUID.value = id
                    uiViewModel.currentTaskName.value = SaveLoadHelper.getTaskName(requireContext(), uiViewModel.currentProjectUUID.value!!, id)
                    // Both layer lists are cleared before navigating, so whatever reads them on
                    // the workspace screen starts from empty lists.
                    uiViewModel.grayscaleLayer.value = emptyList()
                    uiViewModel.vectorLayer.value = emptyList()
                    findNavController().navigate(R.id.action_entrancePageFragment_to_workSpaceFragment)
                }
            } else if (clickedPart == ProjectAndTaskRecyclerviewAdaptor.SEE_MORE){
                // Only the task UUID is recorded here. currentTaskName is set by a body click or
                // by a rename confirmation.
                uiViewModel.currentTaskUUID.value = id
                requireView().findViewById<ConstraintLayout>(R.id.layoutTaskSeeMore).apply { visibility = View.VISIBLE }
            }
        }
    }
}
