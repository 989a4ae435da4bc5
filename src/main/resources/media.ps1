# WelneNor media bridge for Windows PowerShell 5.1. About twice a second it prints one compact JSON
# line for the media session playing now: {title, artist, position, duration, playing, rate}, an
# empty title when there is no session, or {"error": ...} when it fails.
$ErrorActionPreference = 'Stop'
[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false

function Write-Line($value) {
    [Console]::Out.WriteLine(($value | ConvertTo-Json -Compress))
    [Console]::Out.Flush()
}

try {
    Add-Type -AssemblyName System.Runtime.WindowsRuntime
    # WinRT operations are awaited through the generic AsTask(IAsyncOperation<T>) extension.
    $asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
        $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and
        $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' } | Select-Object -First 1
    function Await($operation, [Type]$type) {
        $task = $asTask.MakeGenericMethod($type).Invoke($null, @($operation))
        $task.Wait(-1) | Out-Null
        $task.Result
    }
    $managerType = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager, Windows.Media.Control, ContentType = WindowsRuntime]
    $propertiesType = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties, Windows.Media.Control, ContentType = WindowsRuntime]
    $playingStatus = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionPlaybackStatus, Windows.Media.Control, ContentType = WindowsRuntime]::Playing
    $manager = Await ($managerType::RequestAsync()) $managerType
} catch {
    Write-Line @{ error = "Windows.Media.Control: $($_.Exception.Message)" }
    exit 1
}

while ($true) {
    try {
        $line = [ordered]@{ title = ''; artist = ''; position = 0.0; duration = 0.0; playing = $false; rate = 1.0 }
        $session = $manager.GetCurrentSession()
        if ($null -ne $session) {
            $properties = Await ($session.TryGetMediaPropertiesAsync()) $propertiesType
            $timeline = $session.GetTimelineProperties()
            $playback = $session.GetPlaybackInfo()
            $playing = $playback.PlaybackStatus -eq $playingStatus
            $rate = if ($null -ne $playback.PlaybackRate) { [double]$playback.PlaybackRate } else { 1.0 }
            $position = $timeline.Position.TotalSeconds
            # The timeline is only updated now and then, so a playing session is advanced by the
            # time since its last update.
            if ($playing) { $position += ([DateTimeOffset]::Now - $timeline.LastUpdatedTime).TotalSeconds * $rate }
            $line.title = [string]$properties.Title
            $line.artist = [string]$properties.Artist
            $line.position = [Math]::Max(0.0, $position)
            $line.duration = $timeline.EndTime.TotalSeconds
            $line.playing = $playing
            $line.rate = $rate
        }
        Write-Line $line
    } catch {
        Write-Line @{ error = $_.Exception.Message }
    }
    Start-Sleep -Milliseconds 500
}
